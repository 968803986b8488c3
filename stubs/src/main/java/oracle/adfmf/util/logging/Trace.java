package oracle.adfmf.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the mobile framework's trace helper: one log record naming the class and method.
 */
public class Trace {
    public static void log(Logger logger, Level level, Class<?> sourceClass, String sourceMethod, String message) {
        logger.logp(level, sourceClass.getName(), sourceMethod, message);
    }
}
