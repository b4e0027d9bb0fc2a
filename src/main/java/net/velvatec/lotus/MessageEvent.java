/*
 * Immutable event value carrying a type code, a title, a floor number and a time, with the type
 * codes and a fixed epoch-millisecond base as constants.
 */
package net.velvatec.lotus;

class MessageEvent {

    static final int EVENT_REQ_TOP_INFO = 1;
    static final int EVENT_TOP_INFO = 0;
    static final int EVENT_SQL_FINISHED = 2;
    static final int EVENT_SQL_UPDATED = 3;
    static final long ORIGIN_DATE = 1516348800000L;

    public final int type;
    public final String title;
    public final int floor;
    public final long time;

    MessageEvent(int type, String title, int floor, long time) {
        this.type = type;
        this.title = title;
        this.floor = floor;
        this.time = time;
    }
}
