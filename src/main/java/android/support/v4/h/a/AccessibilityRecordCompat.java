package android.support.v4.h.a;

import android.os.Build;
import android.view.accessibility.AccessibilityRecord;

/**
 * The implementation is fixed once per process by API level. On API 16 and up, b_2 adds nothing,
 * so it behaves like a_2. Below 15, c_2 ignores every call.
 */
public class f_2 {
    private static final c_2 a;
    private AccessibilityRecord b;

    // picks the implementation matching the running API level
    static {
        if (Build.VERSION.SDK_INT >= 16) {
            a = new b_2();
        } else if (Build.VERSION.SDK_INT >= 15) {
            a = new a_2();
        } else {
            a = new c_2();
        }
    }

    public static void a(AccessibilityRecord record, int maxScrollX) {
        a.a(record, maxScrollX);
    }

    public static void b(AccessibilityRecord record, int maxScrollY) {
        a.b(record, maxScrollY);
    }

    /**
     * The hash follows the wrapped record, and a null record hashes to 0.
     */
    @Override
    @Deprecated
    public int hashCode() {
        return this.b == null ? 0 : this.b.hashCode();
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
        // getClass is used instead of instanceof, so a subclass instance never equals an f_2. Two
        // null records count as equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        f_2 other = (f_2) obj;
        if (this.b == null) {
            if (other.b != null) {
                return false;
            }
            return true;
        } else if (!this.b.equals(other.b)) {
            return false;
        } else {
            return true;
        }
    }

    static class b_2 extends a_2 {
        b_2() {
        }
    }

    static class a_2 extends c_2 {
        a_2() {
        }

        @Override
        public void a(AccessibilityRecord record, int maxScrollX) {
            record.setMaxScrollX(maxScrollX);
        }

        @Override
        public void b(AccessibilityRecord record, int maxScrollY) {
            record.setMaxScrollY(maxScrollY);
        }
    }

    static class c_2 {
        c_2() {
        }

        public void a(AccessibilityRecord record, int maxScrollX) {
        }

        public void b(AccessibilityRecord record, int maxScrollY) {
        }
    }
}
