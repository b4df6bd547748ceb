// Stand-in for the Play services TFLite runtime (com.google.android.gms:play-services-tflite-java), which Maven
// Central does not serve. InterpreterApi.create with TfLiteRuntime.FROM_SYSTEM_ONLY finds this class by its name.
// Not a model: the model bytes are not read. Its interpreter turns the 224×224×3 float image into 1024 values, a
// 16×16 grid of cells, each giving its mean red, green and blue less one half and the spread of its brightness, so
// that similar images give near vectors (AiEmbedding normalises them). Only what AiEmbedding calls; the rest throws.
package com.google.android.gms.tflite

import java.io.File
import java.nio.ByteBuffer
import org.tensorflow.lite.InterpreterApi
import org.tensorflow.lite.InterpreterFactoryApi
import org.tensorflow.lite.Tensor
import org.tensorflow.lite.nnapi.NnApiDelegate

class InterpreterFactoryImpl : InterpreterFactoryApi {
    override fun create(byteBuffer: ByteBuffer, options: InterpreterApi.Options): InterpreterApi = GridInterpreter()

    override fun create(modelFile: File, options: InterpreterApi.Options): InterpreterApi = unsupported()
    override fun runtimeVersion(): String = unsupported()
    override fun schemaVersion(): String = unsupported()
    override fun createNnApiDelegateImpl(options: NnApiDelegate.Options): NnApiDelegate.PrivateInterface = unsupported()
}

private const val SIZE = 224
private const val GRID = 16
private const val CELL = SIZE / GRID

private class GridInterpreter : InterpreterApi {
    /** [input]: SIZE×SIZE×3 floats (RGB, row by row); [output]: one FloatArray of GRID×GRID×4 = 1024 values. */
    override fun run(input: Any, output: Any) {
        val pixels = (input as ByteBuffer).asFloatBuffer()
        val values = (output as Array<*>)[0] as FloatArray
        for (gy in 0 until GRID) for (gx in 0 until GRID) {
            val sums = DoubleArray(3)
            var light = 0.0
            var lightSquares = 0.0
            for (y in gy * CELL until (gy + 1) * CELL) for (x in gx * CELL until (gx + 1) * CELL) {
                val at = (y * SIZE + x) * 3
                val brightness = (pixels[at] + pixels[at + 1] + pixels[at + 2]) / 3.0
                for (c in 0 until 3) sums[c] += pixels[at + c]
                light += brightness
                lightSquares += brightness * brightness
            }
            val count = CELL * CELL
            val at = (gy * GRID + gx) * 4
            for (c in 0 until 3) values[at + c] = (sums[c] / count - 0.5).toFloat()
            val mean = light / count
            values[at + 3] = Math.sqrt(maxOf(0.0, lightSquares / count - mean * mean)).toFloat()
        }
    }

    override fun close() {}

    override fun runForMultipleInputsOutputs(inputs: Array<Any>, outputs: MutableMap<Int, Any>) = unsupported()
    override fun allocateTensors() = unsupported()
    override fun resizeInput(idx: Int, dims: IntArray) = unsupported()
    override fun resizeInput(idx: Int, dims: IntArray, strict: Boolean) = unsupported()
    override fun getInputTensorCount(): Int = unsupported()
    override fun getInputIndex(opName: String): Int = unsupported()
    override fun getInputTensor(inputIndex: Int): Tensor = unsupported()
    override fun getOutputTensorCount(): Int = unsupported()
    override fun getOutputIndex(opName: String): Int = unsupported()
    override fun getOutputTensor(outputIndex: Int): Tensor = unsupported()
    override fun getLastNativeInferenceDurationNanoseconds(): Long? = unsupported()
}

private fun unsupported(): Nothing = throw UnsupportedOperationException("not used by the app")
