package app.installer

/**
 * Coefficients of the last DDC file read: its 44.1 kHz and 48 kHz sections joined with ",".
 */
object DdcFile {
    var value: String = ""

    fun read(): FloatArray =
        value.split(",").map(String::trim).filter(String::isNotEmpty).map(String::toFloat).toFloatArray()
}
