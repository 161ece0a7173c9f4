/*
 * Static setters hand a record and a value to IMPL, and the instance methods compare and hash a
 * wrapped record. Callers never see which implementation they reach, and on old platforms their
 * writes just vanish without error. equals and hashCode agree, because both look only at the
 * wrapped record.
 */
package android.support.v4.h.a;

import android.os.Build;
import android.view.accessibility.AccessibilityRecord;

/**
 * The implementation is fixed once per process by API level. On API 16 and up, Api16Impl adds
 * nothing, so it behaves like Api15Impl. Below 15, BaseImpl ignores every call.
 */
public class AccessibilityRecordCompat {
    /**
     * Shared by every call in the process and set only by the static initializer below, so it
     * never changes after class load.
     */
    private static final BaseImpl IMPL;
    /**
     * The only state equals and hashCode read; it may be null.
     */
    private AccessibilityRecord record;

    // picks the implementation matching the running API level
    static {
        // Tested from the highest level down, so an API 16 device takes the first branch even
        // though it also satisfies the API 15 test.
        if (Build.VERSION.SDK_INT >= 16) {
            IMPL = new Api16Impl();
        } else if (Build.VERSION.SDK_INT >= 15) {
            IMPL = new Api15Impl();
        } else {
            IMPL = new BaseImpl();
        }
    }

    /**
     * Passes the value through unchanged; on a device below API 15 the record keeps whatever
     * maximum it had before.
     */
    public static void setMaxScrollX(AccessibilityRecord record, int maxScrollX) {
        IMPL.setMaxScrollX(record, maxScrollX);
    }

    public static void setMaxScrollY(AccessibilityRecord record, int maxScrollY) {
        IMPL.setMaxScrollY(record, maxScrollY);
    }

    /**
     * The hash follows the wrapped record, and a null record hashes to 0.
     */
    @Override
    @Deprecated
    public int hashCode() {
        return this.record == null ? 0 : this.record.hashCode();
    }

    @Override
    @Deprecated
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // getClass is used instead of instanceof, so a subclass instance never equals an
        // AccessibilityRecordCompat. Two null records count as equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        AccessibilityRecordCompat other = (AccessibilityRecordCompat) obj;
        // The null case is settled first so that this.record.equals is never called on null.
        if (this.record == null) {
            if (other.record != null) {
                return false;
            }
            return true;
        } else if (!this.record.equals(other.record)) {
            return false;
        } else {
            return true;
        }
    }

    static class Api16Impl extends Api15Impl {
        Api16Impl() {
        }
    }

    static class Api15Impl extends BaseImpl {
        Api15Impl() {
        }

        @Override
        public void setMaxScrollX(AccessibilityRecord record, int maxScrollX) {
            // A null record throws NullPointerException here, while BaseImpl would quietly accept
            // it.
            record.setMaxScrollX(maxScrollX);
        }

        @Override
        public void setMaxScrollY(AccessibilityRecord record, int maxScrollY) {
            record.setMaxScrollY(maxScrollY);
        }
    }

    static class BaseImpl {
        BaseImpl() {
        }

        public void setMaxScrollX(AccessibilityRecord record, int maxScrollX) {
        }

        public void setMaxScrollY(AccessibilityRecord record, int maxScrollY) {
        }
    }
}
