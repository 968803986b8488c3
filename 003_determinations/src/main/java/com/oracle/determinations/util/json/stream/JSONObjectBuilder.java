/*
 * Assembles JSONObject and JSONArray trees from JSONStreamReader events without recursion. build
 * keeps a stack of builders for the open structures. Each event goes to the builder returned by
 * the previous call, and a builder returns itself, a new child or, when it ends, its parent after
 * handing over its result. The stack doubles as the path used in error messages, because each
 * builder carries the identifier through which its parent reached it.
 */
package com.oracle.determinations.util.json.stream;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * Builds JSONObject and JSONArray trees from the events of a {@link JSONStreamReader}. The
 * buildJSON* methods read a whole document from a fresh reader; the build*SubTree methods start
 * at the START_OBJECT / START_ARRAY event the reader is on and stop after the matching end event,
 * so the caller can go on reading the rest of the document.
 */
public class JSONObjectBuilder {
    private JSONObjectBuilder() {
    }

    public static JSONObject buildJSONObject(JSONStreamReader reader) {
        require(reader, reader.next(), JSONStreamReader.ParseState.START_OBJECT);
        JSONObject result = buildObjectSubTree(reader);
        // The builder stops on the closing event, so one more event is read to move the reader
        // past it.
        reader.next();
        return result;
    }

    public static JSONObject buildObjectSubTree(JSONStreamReader reader) {
        // The reader must already be on the opening event, because build starts reading with the
        // event after it.
        require(reader, reader.getParseState(), JSONStreamReader.ParseState.START_OBJECT);
        return build(new ObjectBuilder(""), reader);
    }

    public static JSONArray buildJSONArray(JSONStreamReader reader) {
        require(reader, reader.next(), JSONStreamReader.ParseState.START_ARRAY);
        JSONArray result = buildArraySubTree(reader);
        reader.next();
        return result;
    }

    public static JSONArray buildArraySubTree(JSONStreamReader reader) {
        require(reader, reader.getParseState(), JSONStreamReader.ParseState.START_ARRAY);
        return build(new ArrayBuilder(""), reader);
    }

    private static void require(JSONStreamReader reader, JSONStreamReader.ParseState actual, JSONStreamReader.ParseState expected) {
        if (actual != expected) {
            throw new JSONException(expected == JSONStreamReader.ParseState.START_OBJECT
                    ? "Expected a JSON object but found " + actual
                    : "Expected a JSON array but found " + actual);
        }
    }

    private static <R> R build(StructureBuilder<R> root, JSONStreamReader reader) {
        Deque<StructureIdentifier> stack = new ArrayDeque<StructureIdentifier>();
        // The root's identifier is empty, so paths start at its first member.
        stack.push(root);
        StructureBuilder<?> current = root;
        // A null return means the root has finished. Exactly the events of this one structure have
        // then been read.
        while (current != null) {
            current = current.accept(reader.next(), stack, reader);
        }
        return root.getResult();
    }

    /**
     * @return The identifiers on the stack from the outermost, e.g. ".items[2].name"
     */
    private static String describe(Deque<StructureIdentifier> stack) {
        StringBuilder sb = new StringBuilder();
        // ArrayDeque.push adds at the head, so the descending iterator runs from the outermost
        // structure to the innermost.
        for (Iterator<StructureIdentifier> it = stack.descendingIterator(); it.hasNext(); ) {
            sb.append(it.next().getIdentifier());
        }
        // Only empty identifiers remain when the error happens directly in the root.
        return sb.length() > 0 ? sb.toString() : "<root>";
    }

    private abstract static class Builder<R> implements StructureBuilder<R> {
        private final String identifier;

        Builder(String identifier) {
            this.identifier = identifier;
        }

        @Override
        public String getIdentifier() {
            return this.identifier;
        }

        /**
         * Starts a nested structure reached through the given identifier.
         */
        StructureBuilder<?> child(JSONStreamReader.ParseState s, String identifier, Deque<StructureIdentifier> stack) {
            // Callers pass only START_OBJECT or START_ARRAY. Anything other than START_OBJECT
            // therefore means an array.
            StructureBuilder<?> child = s == JSONStreamReader.ParseState.START_OBJECT
                    ? new ObjectBuilder(identifier) : new ArrayBuilder(identifier);
            stack.push(child);
            return child;
        }

        /**
         * Hands the finished structure to the enclosing builder, which gets the next event; null
         * when this is the outermost structure.
         */
        StructureBuilder<?> finish(Deque<StructureIdentifier> stack) {
            // The builder removes itself first, so the parent found by peek is the enclosing
            // structure. For the root the stack is empty and peek returns null.
            stack.pop();
            StructureBuilder<?> parent = (StructureBuilder<?>) stack.peek();
            if (parent != null) {
                parent.acceptChildValue(getResult());
            }
            return parent;
        }

        /**
         * This covers events that are impossible in the current structure, such as PROPERTY inside
         * an array or the end of the stream before the structure closes.
         */
        JSONException unexpected(JSONStreamReader.ParseState s, Deque<StructureIdentifier> stack) {
            return new JSONException("Unexpected " + s + " at " + describe(stack));
        }
    }

    private static final class ObjectBuilder extends Builder<JSONObject> {
        private final JSONObject object = new JSONObject();
        private String key;

        ObjectBuilder(String identifier) {
            super(identifier);
        }

        @Override
        public StructureBuilder accept(JSONStreamReader.ParseState s, Deque<StructureIdentifier> stack, JSONStreamReader reader) {
            switch (s) {
                case PROPERTY:
                    // The name is kept until the next PROPERTY event, so both a plain value and a
                    // finished child structure are stored under it.
                    this.key = reader.getPropertyName();
                    return this;
                case VALUE:
                    acceptChildValue(reader.getValue());
                    return this;
                case START_OBJECT:
                case START_ARRAY:
                    // The path uses the pending key, for example ".items".
                    return child(s, "." + this.key, stack);
                case END_OBJECT:
                    return finish(stack);
                default:
                    throw unexpected(s, stack);
            }
        }

        @Override
        public void acceptChildValue(Object value) {
            this.object.put(this.key, value);
        }

        @Override
        public JSONObject getResult() {
            return this.object;
        }
    }

    private static final class ArrayBuilder extends Builder<JSONArray> {
        private final JSONArray array = new JSONArray();

        ArrayBuilder(String identifier) {
            super(identifier);
        }

        @Override
        public StructureBuilder accept(JSONStreamReader.ParseState s, Deque<StructureIdentifier> stack, JSONStreamReader reader) {
            switch (s) {
                case VALUE:
                    acceptChildValue(reader.getValue());
                    return this;
                case START_OBJECT:
                case START_ARRAY:
                    // The array's length before the child is added is the index the child will get
                    // when finish appends it. After two values, for example, the child is
                    // identified as "[2]".
                    return child(s, "[" + this.array.length() + "]", stack);
                case END_ARRAY:
                    return finish(stack);
                default:
                    throw unexpected(s, stack);
            }
        }

        @Override
        public void acceptChildValue(Object value) {
            this.array.put(value);
        }

        @Override
        public JSONArray getResult() {
            return this.array;
        }
    }
}
