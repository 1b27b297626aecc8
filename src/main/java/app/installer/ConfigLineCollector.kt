package app.installer

private const val UUID = "41d3c987-e6cf-11e3-a88a-11aba5d5c51b"

/**
 * The per-line action of removeV4aConfigs: keeps every line of an audio_effects config and adds the
 * driver's library and effect entries at the start of the libraries and effects sections, in the
 * legacy .conf form and in the .xml form.
 */
class ConfigLineCollector(private val contents : StringBuilder) : (String) -> Unit
{
	override fun invoke(line : String)
	{
		contents.append(line).append("\n")
		when (line.trim())
		{
			"libraries {" -> contents.append("  v4a_fx {\n    path /vendor/lib/soundfx/libv4a_fx.so\n  }\n")
			"effects {" -> contents.append("  v4a_standard_fx {\n    library v4a_fx\n    uuid $UUID\n  }\n")
			"<libraries>" -> contents.append("        <library name=\"v4a_fx\" path=\"libv4a_fx.so\"/>\n")
			"<effects>" -> contents.append("        <effect name=\"v4a_standard_fx\" library=\"v4a_fx\" uuid=\"$UUID\"/>\n")
		}
	}
}
