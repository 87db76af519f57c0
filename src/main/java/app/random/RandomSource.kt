/*
 * Overrides random() to return whatever randomHolder.get() yields on each call.
 */
package app.random

import java.util.Random

class RandomSource : RandomProvider() {
    @JvmField
    val randomHolder = RandomThreadLocal()

    override fun random(): Random = randomHolder.get()
}
