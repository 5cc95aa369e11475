/*
 * Holds the push server's reply to the red-dot request: the character and one mark per placement,
 * each telling whether that placement has new content. The result set and its list are created up
 * front, so neither is null until something assigns over them.
 */
package kr.co.callalin.npaccount.eve.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Red-dot (new content) marks of Eve placements for one character.
 */
public class NXPEveRedDotResult extends NXToyResult {

    public ResultSet result = new ResultSet();

    public static class ResultSet extends NXClassInfo {
        public String characterID;
        public List<RedDot> redDots = new ArrayList<>();
    }

    public static class RedDot extends NXClassInfo {
        public String placementID;
        public boolean redDot;

        /**
         * The no-argument form lets a mark be created empty and filled field by field; the other
         * constructor sets both fields at once.
         */
        public RedDot() {
        }

        public RedDot(String placementID, boolean redDot) {
            this.placementID = placementID;
            this.redDot = redDot;
        }
    }
}
