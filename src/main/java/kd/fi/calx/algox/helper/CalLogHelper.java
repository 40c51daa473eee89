/*
 * Writes a named text at info level through one class-wide logger, formatted as "name: text".
 */
package kd.fi.calx.algox.helper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 核算日志
 */
public class CalLogHelper {
    private static final Log logger = LogFactory.getLog(CalLogHelper.class);

    public static void alwaysPrintLog(String name, String text) {
        logger.info("{}: {}", name, text);
    }
}
