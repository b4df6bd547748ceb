/*
 * Sizes memory caches from the device memory class, picks a power-of-two image downsample factor,
 * and runs two suspend calls concurrently.
 */
package si.fenvania.app

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal fun cacheBudget(memoryMiB: Int, lowRam: Boolean): CacheBudget {
    val memory = memoryMiB.coerceAtLeast(32)
    return if (lowRam) {
        CacheBudget((memory / 8).coerceAtMost(8).coerceAtLeast(4), (memory / 2).coerceAtMost(24))
    } else {
        CacheBudget((memory / 8).coerceIn(4, 72), (memory / 2).coerceIn(16, 120))
    }
}

internal fun imageSample(width: Int, height: Int, target: Int): Int {
    require(width > 0 && height > 0 && target > 0)
    var sample = 1
    // Doubles while the halved size still reaches the target: for 1000x600 and target 300,
    // 1000/2=500 gives 2, then 1000/4=250 stops.
    while (maxOf(width, height) / (sample * 2) >= target) sample *= 2
    return sample
}

internal suspend fun <A, B> parallelJournal(first: suspend () -> A, second: suspend () -> B): Pair<A, B> = coroutineScope {
    val firstResult = async { first() }
    val secondResult = async { second() }
    firstResult.await() to secondResult.await()
}
