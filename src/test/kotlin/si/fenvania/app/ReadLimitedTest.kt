package si.fenvania.app

import java.io.ByteArrayInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ReadLimitedTest {
    @Test
    fun readsUpToTheLimitAndThrowsBeyondIt() {
        val bytes = ByteArray(20_000) { it.toByte() }
        assertArrayEquals(bytes, readLimited(ByteArrayInputStream(bytes), 20_000))
        assertArrayEquals(bytes, ByteArrayInputStream(bytes).readLimited(20_000))
        assertThrows(IllegalStateException::class.java) { readLimited(ByteArrayInputStream(bytes), 19_999) }
        assertThrows(IllegalStateException::class.java) { ByteArrayInputStream(bytes).readLimited(19_999) }
    }
}
