/*
 * Creates the answers of CAPTCHA challenges. initialiseScreen walks the screen's controls and, for
 * each visible CAPTCHA control the session has not marked complete, stores a fresh random answer
 * in the session's answer map under the control id. That map is shared state: whatever draws a
 * challenge reads it by the same id. Calling initialiseScreen again replaces the answer of every
 * challenge that is still open.
 */
package com.oracle.determinations.interview.web.v2_0.captcha;

import com.oracle.determinations.interview.engine.screens.CaptchaInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

import java.security.SecureRandom;

/**
 * Makes the challenges of CAPTCHA controls. An answer is kept in the session context under the
 * control id, which is also the answer id of the control's image and audio URIs.
 */
public final class CaptchaGenerator {

    /** Upper-case letters and digits, without the ones that are easily mistaken for others. */
    private static final String ANSWER_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /**
     * Each of the six chars is drawn uniformly from the 32 letters and digits, so an answer is one
     * of 32^6, about 1.07 billion, strings.
     */
    private static final int ANSWER_LENGTH = 6;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * All members are static, so no instance is ever made.
     */
    private CaptchaGenerator() {
    }

    /**
     * Gives every visible CAPTCHA control of the screen that is not yet answered correctly a new
     * challenge, so each showing of the screen asks a new one.
     */
    public static void initialiseScreen(InterviewScreen screen, SessionContext context) {
        for (InterviewControl ctrl : screen.getAllControls()) {
            if (ctrl instanceof CaptchaInterviewControl && ctrl.isVisible() && !context.isCaptchaComplete((CaptchaInterviewControl) ctrl)) {
                context.getCaptchaAnswers().put(ctrl.getId(), newAnswer());
            }
        }
    }

    private static String newAnswer() {
        StringBuilder sb = new StringBuilder(ANSWER_LENGTH);
        for (int i = 0; i < ANSWER_LENGTH; i++) {
            sb.append(ANSWER_CHARS.charAt(RANDOM.nextInt(ANSWER_CHARS.length())));
        }
        return sb.toString();
    }
}
