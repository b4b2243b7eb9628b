package io.ralraro.insights.backend.obfuscated

// Turns SSH, git:// and http(s) remote URLs into an https URL without credentials or ".git" suffix
fun normalizeGitUrl(url: String): String {
    val sshShorthand = Regex("^git@([\\w.-]+):([\\w-]+)/([\\w.-]+)(\\.git)?$")
    val gitProtocol = Regex("^git://([\\w.-]+)/([\\w-]+)/([\\w.-]+)(\\.git)?$")
    // The optional `user@` part is matched and dropped, which removes credentials; plain http is
    // also upgraded to https.
    val httpProtocol = Regex("^https?://(?:[^@]+@)?([\\w.-]+)/([\\w-]+)/([\\w.-]+)(\\.git)?$")

    var match = sshShorthand.find(url)
    if (match != null) {
        val (host, owner, repo) = match.destructured
        // The repo group allows dots, so it greedily swallows a trailing ".git"; the suffix is
        // stripped here instead.
        val cleanedRepo = repo.replace(Regex("\\.git$"), "")
        return "https://$host/$owner/$cleanedRepo"
    }

    match = gitProtocol.find(url)
    if (match != null) {
        val (host, owner, repo) = match.destructured
        val cleanedRepo = repo.replace(Regex("\\.git$"), "")
        return "https://$host/$owner/$cleanedRepo"
    }

    match = httpProtocol.find(url)
    if (match != null) {
        val (host, owner, repo) = match.destructured
        val cleanedRepo = repo.replace(Regex("\\.git$"), "")
        return "https://$host/$owner/$cleanedRepo"
    }

    // Anything that matches none of the patterns, such as a URL with deeper paths, is returned
    // unchanged.
    return url
}
