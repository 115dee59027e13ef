package com.nx.android.appstate

import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.nx.android.core.storage.AppPaths
import com.nx.android.data.AppLocale
import com.nx.android.data.AppLog
import com.nx.android.data.PhantomFix
import com.nx.android.data.PortRunner
import com.nx.android.data.PrefsStore
import com.nx.android.data.ProfilesDownloader
import com.nx.android.data.UpdateChecker
import com.nx.android.domain.DoctorOutput
import com.nx.android.domain.EnvCheck
import com.nx.android.domain.PhantomCheck
import com.nx.android.domain.ProfilesPackage
import com.nx.android.domain.environment.EnvironmentSetup
import com.nx.android.domain.environment.GuestProcessLauncher

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.concurrent.thread

import kotlinx.coroutines.runBlocking

import org.json.JSONObject

/**
 * Keys, correspondances, firmware et etat fantome, lus au meme endroit
 * pour tous les ecrans.
 */
@Singleton
class EnvCheckState @Inject constructor(
    private val env: EnvironmentSetup,
    private val guestLauncher: GuestProcessLauncher,
    private val prefs: PrefsStore,
    private val locale: AppLocale,
    private val paths: AppPaths,
    @ApplicationContext private val app: Context,
) {
    // --- ce que l'ecran montre ---
    var envReady by mutableStateOf(false); private set
    var keysPath by mutableStateOf(""); private set
    var keysOk by mutableStateOf(false); private set
    /** Faux tant qu'aucune lecture n'a eu lieu : l'ecran affiche
     *  « verification » plutot que d'inventer une porte rouge. */
    var known by mutableStateOf(false); private set
    /**
     * Starts true. Until refresh sets known, chip shows CHECKING anyway.
     */
    var firmwareImported by mutableStateOf(true); private set
    var firmwareName by mutableStateOf(""); private set

    var running by mutableStateOf(false); private set
    var checked by mutableStateOf(false); private set
    var rows by mutableStateOf<List<EnvCheck.Row>>(emptyList()); private set
    var noOutput by mutableStateOf(false); private set
    /** Etat de la correction d'hote — UNKNOWN tant que la lecture n'a pas
     *  eu lieu. */
    var phantom by mutableStateOf(PhantomCheck.Status.UNKNOWN); private set
    var phantomKnown by mutableStateOf(false); private set
    var profilesCount by mutableStateOf(0); private set
    var profilesLabel by mutableStateOf(""); private set
    /** Nombre de dossiers portes (contenant android.tsv). */
    var profilesPorted by mutableStateOf(0); private set
    var profilesExpected by mutableStateOf(""); private set
    var profilesExpectedName by mutableStateOf(""); private set
    /** L'empreinte attendue selon l'APK (assets/profiles.json) differe de
     *  celle du manifeste importe. */
    var profilesDiffer by mutableStateOf(false); private set
    /** Compte les relectures du manifeste. */
    var profilesRead by mutableStateOf(0); private set
    var importingProfiles by mutableStateOf(false); private set
    var profilesMessage by mutableStateOf(""); private set
    /** Verrou du telechargement. */
    @Volatile
    private var packageDownloading = false

    var packageUpdate by mutableStateOf<ProfilesPackage.Update>(ProfilesPackage.Update.Idle)
        private set

    /** Coupe branche par l'utilisateur, lue dans la boucle hors thread
     *  d'interface comme le verrou de telechargement. */
    @Volatile
    private var packageCancelled = false

    /** Verrou de la lecture de l'etat fantome. */
    @Volatile
    private var phantomReading = false

    /** Puce de la porte, telle que l'ecran du hub l'affiche. */
    val chip: EnvCheck.Chip
        get() = if (!known) EnvCheck.Chip.CHECKING
        else EnvCheck.chip(envReady, keysOk,
            if (phantomKnown) phantom else null, firmwareImported, profilesCount > 0)

    /** Relit les faits sur disque : fichiers, cles, firmware, bac des
     *  ports. */
    fun refresh() {
        envReady = env.ready
        keysPath = prefs.keys
        // A blank path short-circuits. Otherwise the path must name an existing regular file.
        keysOk = keysPath.isNotBlank() && File(keysPath).isFile
        firmwareImported = prefs.str("firmware").isNotBlank()
        firmwareName = prefs.str("firmware")
        known = true
        // Must run before readProfiles, because profilesDiffer compares against profilesExpected.
        readExpectedProfiles()
        readProfiles()
        refreshPhantom()
    }

    /** Relit seulement le bac des ports. */
    fun refreshProfiles() = readProfiles()

    /** Lit le manifeste du depot : compte, revision, empreinte et
     *  dossiers portes. */
    private fun readProfiles() {
        // Incremented on every call, even when there is no manifest.
        profilesRead++
        profilesCount = 0
        profilesLabel = ""
        profilesDiffer = false
        profilesPorted = 0
        val dir = File(paths.nxHome, "profiles")
        val manifest = File(dir, "manifest.json")
        if (manifest.isFile) runCatching {
            val obj = JSONObject(manifest.readText())
            profilesCount = obj.optInt("count", 0)
            // For example, revision 7 gives "r7". A missing revision gives "r0".
            profilesLabel = "r${obj.optInt("revision", 0)}"
            val declared = obj.optString("sha256", "")
            // Both digests must be non-empty. A manifest with no sha256 never counts as differing.
            profilesDiffer = profilesExpected.isNotEmpty() &&
                declared.isNotEmpty() && declared != profilesExpected
            profilesPorted = dir.listFiles()
                ?.count { it.isDirectory && File(it, "android.tsv").isFile } ?: 0
        }
    }

    /** Le manifeste livre avec l'APK : empreinte et nom du paquet
     *  attendus. */
    private fun readExpectedProfiles() {
        profilesExpected = ""
        profilesExpectedName = ""
        runCatching {
            app.assets.open("profiles.json").use {
                val obj = JSONObject(String(it.readBytes()))
                profilesExpected = obj.optString("sha256", "")
                profilesExpectedName = obj.optString("name", "")
            }
        }
    }

    /** Importe un paquet local. onDone recoit la reussite et le dernier
     *  mot du journal quand ca ne passe pas. */
    fun importProfiles(packageFile: File, onDone: (Boolean, String) -> Unit) {
        // The flag is set before the thread starts, so a second call made meanwhile returns at
        // once.
        if (importingProfiles) return
        importingProfiles = true
        profilesMessage = ""
        thread {
            // Le paquet est copie dans le stockage de l'app avant l'import.
            val copy = runCatching { copyToImportDir(packageFile) }.getOrNull()
            if (copy == null) {
                // Reset here, or no later import could start.
                importingProfiles = false
                profilesMessage = "the package could not be read"
                // onDone goes through the main looper, as on the other paths.
                post { onDone(false, profilesMessage) }
                return@thread
            }
            importPackage(copy, onDone)
        }
    }

    /** Telecharge le paquet de correspondances depuis les candidats, puis
     *  l'importe comme un import local. */
    fun updateProfiles(onDone: (Boolean) -> Unit) {
        if (packageDownloading) return
        packageDownloading = true
        // Clear any cancel left over from an earlier run, or it would stop this run before the
        // first candidate.
        packageCancelled = false
        postUpdate(ProfilesPackage.Update.Downloading(0f))
        thread(name = "profiles-update") {
            fun setProgress(p: Float) = postUpdate(ProfilesPackage.Update.Downloading(p))
            val dest = File(paths.files, "import/profiles.zip")
            // Candidats : le paquet attendu par l'APK d'abord, puis ceux
            // de la derniere release.
            val candidates = packageCandidates()
            var failure = if (candidates.isEmpty()) {
                "the release does not carry a package yet"
            } else "no answer"
            for (c in candidates) {
                if (packageCancelled) break
                try {
                    val downloaded = ProfilesDownloader.download(c.first, dest, c.second,
                        { setProgress(it.toFloat()) },
                        { packageCancelled }).getOrThrow()
                    postUpdate(ProfilesPackage.Update.Idle)
                    // The lock stays held until the import reports back, so a second download
                    // cannot start while the package is being imported.
                    importPackage(downloaded) { ok, _ ->
                        packageDownloading = false
                        onDone(ok)
                    }
                    // A successful download skips the Failed/Idle posting below, whatever the
                    // import result.
                    return@thread
                } catch (e: Exception) {
                    // The last failing candidate's message wins. A null message keeps the one
                    // before it.
                    failure = e.message ?: failure
                }
            }
            // Annule par l'utilisateur : retour a Idle plutot qu'un echec.
            packageDownloading = false
            if (packageCancelled) postUpdate(ProfilesPackage.Update.Idle)
            else postUpdate(ProfilesPackage.Update.Failed(failure))
            // onDone goes through the main looper, like the state updates.
            post { onDone(false) }
        }
    }

    /** Coupe branche par l'utilisateur en plein telechargement. */
    fun cancelPackageUpdate() { packageCancelled = true }

    /** Paquets candidats dans l'ordre d'essai, avec l'empreinte
     *  attendue quand l'app la porte (le paquet livre avec l'APK). */
    private fun packageCandidates(): MutableList<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        val expectedName = profilesExpectedName
        if (expectedName.isNotEmpty())
            // The package named by the bundled manifest is tried first, under this fixed tag, and
            // is the only candidate that carries an expected sha256.
            out.add(ProfilesPackage.assetUrl(ProfilesPackage.tag("0.4.0-alpha03"), expectedName) to profilesExpected)
        // This blocks the worker thread. If the tag lookup fails, only the bundled candidate (if
        // any) is tried.
        val tag = runCatching { runBlocking { UpdateChecker.latestTag() }.getOrThrow() }.getOrNull()?.let(ProfilesPackage::tag)
        if (tag != null) {
            for (name in runCatching { ProfilesDownloader.packagesOf(tag) }.getOrDefault(emptyList())) {
                val url = ProfilesPackage.assetUrl(tag, name)
                // Skip a URL already listed, so the bundled package is not tried a second time
                // without its digest.
                if (out.none { it.first == url }) out.add(url to "")
            }
        }
        return out
    }

    private fun postUpdate(update: ProfilesPackage.Update) =
        post { packageUpdate = update }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post { block() }
    }

    private fun copyToImportDir(source: File): File {
        val dir = File(paths.files, "import").apply { mkdirs() }
        // Local imports keep their own file, so a download running meanwhile does not overwrite it.
        val dest = File(dir, "local.zip")
        source.inputStream().use { input -> dest.outputStream().use { input.copyTo(it) } }
        return dest
    }

    private fun importPackage(pkg: File, onDone: (Boolean, String) -> Unit) {
        val lines = StringBuilder()
        val runner = PortRunner(env, guestLauncher, locale,
            onLine = { lines.append(it).append('\n') })
        runner.importProfiles(pkg.absolutePath) { code ->
            importingProfiles = false
            // Reread after every import, successful or not.
            readProfiles()
            val ok = code == 0
            profilesMessage = if (ok) "" else
                lines.trim().lines().lastOrNull { it.isNotBlank() } ?: ""
            // On failure packageUpdate is left as it was.
            if (ok) postUpdate(ProfilesPackage.Update.Idle)
            post { onDone(ok, profilesMessage) }
        }
    }

    fun refreshPhantom() {
        // A refresh requested while a read is running is dropped, not queued.
        if (phantomReading) return
        phantomReading = true
        thread(name = "phantom-check") {
            val state = try {
                PhantomFix.status(app)
            } catch (e: Exception) {
                AppLog.line("[RED] the child-process limit could not be read: ${e.message}")
                // A read error still sets phantomKnown, so the chip receives UNKNOWN instead of
                // null.
                PhantomCheck.Status.UNKNOWN
            }
            Handler(Looper.getMainLooper()).post {
                phantom = state
                phantomKnown = true
                // The lock is cleared only after the result is published on the main thread.
                phantomReading = false
            }
        }
    }

    /** Lance le diagnostic et lit les lignes du bloc JSON de sa sortie. */
    fun runDoctor() {
        if (running) return
        running = true
        checked = false
        noOutput = false
        rows = emptyList()
        val lines = StringBuilder()
        val runner = PortRunner(env, guestLauncher, locale,
            onLine = { lines.append(it).append('\n') })
        runner.doctor(keysPath, true) {
            running = false
            val block = DoctorOutput.rows(lines.toString())
            // With no JSON block, rows stays empty and noOutput tells the screen why.
            if (block == null) noOutput = true
            else rows = EnvCheck.rows(block)
            checked = true
        }
    }

}
