package com.callalin.platform.store.billing.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A billing period read from an ISO 8601 period such as "P1M" or "P2W": a count of one unit.
 */
public class BillingPeriod {
    public enum Unit { Day, Week, Month, Year }

    private static final Pattern ISO_PERIOD = Pattern.compile("P(\\d+)([DWMY])");

    private final int count;
    private final Unit unit;

    public BillingPeriod(int count, @NonNull Unit unit) {
        this.count = count;
        this.unit = unit;
    }

    /** Null when the text is not a single-unit ISO 8601 period. */
    @Nullable
    public static BillingPeriod parse(@NonNull String isoPeriod) {
        Matcher matcher = ISO_PERIOD.matcher(isoPeriod);
        if (!matcher.matches()) {
            return null;
        }
        Unit unit;
        switch (matcher.group(2)) {
            case "D": unit = Unit.Day; break;
            case "W": unit = Unit.Week; break;
            case "M": unit = Unit.Month; break;
            default: unit = Unit.Year; break;
        }
        return new BillingPeriod(Integer.parseInt(matcher.group(1)), unit);
    }

    public int getCount() {
        return count;
    }

    @NonNull
    public Unit getUnit() {
        return unit;
    }
}
