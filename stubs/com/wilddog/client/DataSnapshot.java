/* Stand-in for the Wilddog SDK's snapshot (see WilddogSync): a copy of a value and where it stands. */
package com.wilddog.client;

public class DataSnapshot {
    private final SyncReference ref;
    private final Object value;

    DataSnapshot(SyncReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public SyncReference getRef() {
        return ref;
    }

    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
