/*
 * Subclasses decide which java.util.Random instance random() hands out.
 */
package app.random

import java.util.Random

abstract class RandomProvider {
    abstract fun random(): Random
}
