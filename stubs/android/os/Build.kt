/*
 * Stand-in for android.os.Build, which the first-run screen reads: this desktop program is not
 * Android, so SDK_INT is 0 and every version check is false.
 */
package android.os

object Build {
    object VERSION {
        const val SDK_INT: Int = 0
    }

    object VERSION_CODES {
        const val S: Int = 31
    }
}
