package app.installer

import kotlin.jvm.internal.Ref

/**
 * Line action for a .vdc file: keeps the coefficient text of its "SR_44100:" and "SR_48000:" lines.
 */
class DdcLineParser(
    private val first: Ref.ObjectRef<String?>,
    private val second: Ref.ObjectRef<String?>
) : (String) -> Unit {

    override fun invoke(line: String) {
        val text = line.trim()
        when {
            text.startsWith("SR_44100:") -> first.element = text.substringAfter(':').trim()
            text.startsWith("SR_48000:") -> second.element = text.substringAfter(':').trim()
        }
    }
}
