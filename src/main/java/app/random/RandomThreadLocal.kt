/*
 * initialValue runs on each thread's first get, creating that thread's Random lazily.
 */
package app.random

import java.util.Random

/** Gives each thread its own Random. */
class RandomThreadLocal : ThreadLocal<Random>() {
    override fun initialValue(): Random = Random()
}
