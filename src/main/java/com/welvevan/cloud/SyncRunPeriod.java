/*
 * Holds a begin and an end time of day as separate hour and minute ints, set once and compared
 * field by field in equals.
 */
package com.welvevan.cloud;

public class SyncRunPeriod {
    final int beginhour;
    final int beginminutes;
    final int endhour;
    final int endminutes;

    public SyncRunPeriod(
        int beginhour,
        int beginminutes,
        int endhour,
        int endminutes
    ) {
        // Values are stored as given with no range check, and nothing requires the end to come
        // after the begin, so 22:00 to 06:00 is as storable as 08:00 to 18:00.
        this.beginhour = beginhour;
        this.beginminutes = beginminutes;
        this.endhour = endhour;
        this.endminutes = endminutes;
    }

    public int getBeginhour() {
        return this.beginhour;
    }

    public int getBeginminutes() {
        return this.beginminutes;
    }

    public int getEndhour() {
        return this.endhour;
    }

    public int getEndminutes() {
        return this.endminutes;
    }

    @Override
    public boolean equals(Object obj) {
        boolean r = false;
        if (obj instanceof SyncRunPeriod) {
            SyncRunPeriod o = (SyncRunPeriod) obj;
            r = (this.beginhour == o.beginhour)
                    && (this.beginminutes == o.beginminutes)
                    && (this.endhour == o.endhour)
                    && (this.endminutes == o.endminutes);
        }
        return r;
    }
}
