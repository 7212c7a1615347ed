/*
 * Item is a non-static record, so each needs an enclosing Holder.
 */
package app.log;

public class Holder {

    public class Item {
        public String label;
        public String detail;
        public long timestamp;
    }
}
