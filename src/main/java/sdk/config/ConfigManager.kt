package sdk.config

/** The app's settings; [nrStateRegex]'s first group finds the NR state in a service state's text. */
data class Config(val nrStateRegex: String? = "nrState=(\\w+)")

class ConfigManager {
    var config = Config()
}
