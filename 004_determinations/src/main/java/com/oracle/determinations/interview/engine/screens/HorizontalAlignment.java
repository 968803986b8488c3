/*
 * Fixed set of three horizontal alignments, looked up by their lowercase names "left", "right" and
 * "center".
 */
package com.oracle.determinations.interview.engine.screens;

public final class HorizontalAlignment {
    public static final HorizontalAlignment LEFT = new HorizontalAlignment("left");
    public static final HorizontalAlignment RIGHT = new HorizontalAlignment("right");
    public static final HorizontalAlignment CENTER = new HorizontalAlignment("center");
    
    private final String type;
    
    private HorizontalAlignment(final String type){
        this.type = type;
    }
    
    /**
     * Matching is exact and case-sensitive: "Left" throws IllegalArgumentException, and a null
     * argument throws NullPointerException.
     */
    public static HorizontalAlignment fromString(String type){
        if(type.equals(LEFT.type)){
            return LEFT;
        }else if(type.equals(RIGHT.type)){
            return RIGHT;
        }else if (type.equals(CENTER.type)){
            return CENTER;
        }
        
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    
    /**
     * Returns the same name that fromString accepts, so the two round-trip.
     */
    public String toString() {
        return type;
    }
}
