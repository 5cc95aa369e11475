package com.callalin.nexonanalyticssdk;

import java.util.Map;

/**
 * A log given by the game: its type and a body that is read when the log is built.
 */
public interface INxLog {
    String getTypeName();

    Map getNxLogBody();
}
