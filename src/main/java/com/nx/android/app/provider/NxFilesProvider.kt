/*
 * Serves the app's data directory to the system file picker as one root, using canonical absolute
 * paths as both the root id and every document id. attachInfo fixes the base directory before any
 * query, and each lookup goes through resolve, which canonicalizes the id and refuses any real
 * path outside that base. Listings and searches also drop children whose real path escapes through
 * links. While the shared preference is off, queryRoots lists nothing and the document operations
 * throw FileNotFoundException. Creates, renames and moves pick a free name with uniqueName and
 * return the new canonical path as the new document id.
 */
package com.nx.android.app.provider

import android.content.Context
import android.content.pm.ProviderInfo
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Point
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import android.webkit.MimeTypeMap
import com.nx.android.R
import com.nx.android.data.PrefsStore
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Exposes the app's own files to other apps through the Android file picker. The access scope is
 * the app's data directory and everything beneath it, and a shared preference can switch it off.
 */
class NxFilesProvider : DocumentsProvider() {

    /**
     * Placeholder until attachInfo runs; basePath keeps the canonical form of baseDir, and every
     * resolved path is compared against it as a string prefix.
     */
    private var baseDir: File = File("/")
    private var basePath: String = "/"

    /**
     * The framework calls this before onCreate, so basePath is set before any query can arrive.
     */
    override fun attachInfo(context: Context, info: ProviderInfo) {
        super.attachInfo(context, info)
        baseDir = context.dataDir
        basePath = canonical(baseDir)
    }

    // attachInfo has already taken the data directory, so there is nothing left to set up.
    override fun onCreate(): Boolean = true

    /**
     * The root id, its document id and its summary are all basePath, so the root's document id
     * resolves straight to the base directory. With the preference off, the cursor is returned
     * empty rather than throwing, so no root is listed.
     */
    override fun queryRoots(projection: Array<out String>?): Cursor {
        val cursor = MatrixCursor(projection ?: DEFAULT_ROOT_PROJECTION)
        if (!enabled()) return cursor
        cursor.newRow().apply {
            add(DocumentsContract.Root.COLUMN_ROOT_ID, basePath)
            add(DocumentsContract.Root.COLUMN_DOCUMENT_ID, basePath)
            add(DocumentsContract.Root.COLUMN_SUMMARY, basePath)
            // FLAG_SUPPORTS_IS_CHILD makes the framework consult isChildDocument, and
            // FLAG_SUPPORTS_SEARCH routes searches to querySearchDocuments.
            add(
                DocumentsContract.Root.COLUMN_FLAGS,
                DocumentsContract.Root.FLAG_SUPPORTS_CREATE.toLong() or
                    DocumentsContract.Root.FLAG_SUPPORTS_IS_CHILD.toLong() or
                    DocumentsContract.Root.FLAG_SUPPORTS_SEARCH.toLong(),
            )
            add(DocumentsContract.Root.COLUMN_TITLE, context?.getString(R.string.app_name) ?: "nx2androidX")
            add(DocumentsContract.Root.COLUMN_MIME_TYPES, ALL_MIME_TYPES)
            add(DocumentsContract.Root.COLUMN_AVAILABLE_BYTES, baseDir.usableSpace)
            add(DocumentsContract.Root.COLUMN_ICON, R.mipmap.ic_launcher)
        }
        return cursor
    }

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor {
        requireEnabled()
        val file = resolve(documentId)
        // resolve only checks where the path lies, not whether it exists, so existence is checked
        // here.
        if (!file.exists()) throw FileNotFoundException("$documentId not found")
        return MatrixCursor(projection ?: DEFAULT_DOCUMENT_PROJECTION).apply { addRow(this, file) }
    }

    override fun queryChildDocuments(
        parentDocumentId: String,
        projection: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        requireEnabled()
        val folder = resolve(parentDocumentId)
        val cursor = MatrixCursor(projection ?: DEFAULT_DOCUMENT_PROJECTION)
        // listFiles gives null for a non-directory or on an I/O error, and that yields an empty
        // cursor.
        folder.listFiles()?.forEach {
            if (insideRoot(it)) addRow(cursor, it)
        }
        return cursor
    }

    override fun querySearchDocuments(
        rootId: String,
        query: String,
        projection: Array<out String>?,
    ): Cursor {
        requireEnabled()
        val cursor = MatrixCursor(projection ?: DEFAULT_DOCUMENT_PROJECTION)
        // Matching is a case-insensitive substring test on file names, so query "Save" matches
        // "SaveData.bin"; a blank query returns no rows.
        val needle = query.lowercase()
        if (needle.isEmpty()) return cursor

        // Breadth-first walk from the root. Directories are expanded but never matched themselves.
        // The count is checked before each dequeue and each step adds at most one row, so at most
        // MAX_SEARCH_RESULTS rows come back.
        val frontier = ArrayDeque<File>().apply { addLast(resolve(rootId)) }
        while (frontier.isNotEmpty() && cursor.count < MAX_SEARCH_RESULTS) {
            val file = frontier.removeFirst()
            if (file.isDirectory) {
                file.listFiles()?.forEach {
                    if (insideRoot(it)) frontier.addLast(it)
                }
            } else if (file.name.lowercase().contains(needle)) {
                addRow(cursor, file)
            }
        }
        return cursor
    }

    override fun getDocumentType(documentId: String): String {
        requireEnabled()
        return mimeType(resolve(documentId))
    }

    /**
     * The separator in the prefix stops "/base/app" from counting as a parent of "/base/app2". An
     * id outside the base makes resolve throw, which yields false here.
     */
    override fun isChildDocument(parentDocumentId: String, documentId: String): Boolean =
        try {
            val parent = canonical(resolve(parentDocumentId))
            val child = canonical(resolve(documentId))
            child != parent && child.startsWith(parent + File.separator)
        } catch (e: FileNotFoundException) {
            false
        }

    override fun openDocument(
        documentId: String,
        mode: String,
        signal: CancellationSignal?,
    ): ParcelFileDescriptor {
        requireEnabled()
        val file = resolve(documentId)
        if (!file.exists()) throw FileNotFoundException("$documentId not found")
        if (file.isDirectory) throw FileNotFoundException("$documentId is a directory")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun openDocumentThumbnail(
        documentId: String,
        sizeHint: Point?,
        signal: CancellationSignal?,
    ): AssetFileDescriptor {
        requireEnabled()
        val file = resolve(documentId)
        if (!file.exists() || file.isDirectory) throw FileNotFoundException("$documentId not found")
        val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        // The whole file is offered as its own thumbnail, from offset 0 to its full length;
        // sizeHint plays no part.
        return AssetFileDescriptor(pfd, 0, file.length())
    }

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        requireEnabled()
        val parent = resolve(parentDocumentId)
        if (!parent.isDirectory) throw FileNotFoundException("$parentDocumentId is not a directory")
        // uniqueName both rejects names that leave the parent and adds a numbered suffix on a
        // clash.
        val target = uniqueName(parent, displayName)
        // Only the directory MIME type is acted on; any other type creates an empty file.
        val created = if (DocumentsContract.Document.MIME_TYPE_DIR == mimeType) target.mkdir() else target.createNewFile()
        if (!created) throw FileNotFoundException("Failed to create ${target.path}")
        return canonical(target)
    }

    override fun deleteDocument(documentId: String) {
        requireEnabled()
        if (!deleteRecursively(resolve(documentId))) throw FileNotFoundException("Failed to delete $documentId")
    }

    override fun removeDocument(documentId: String, parentDocumentId: String) {
        requireEnabled()
        val parent = resolve(parentDocumentId)
        if (!parent.isDirectory) throw FileNotFoundException("$parentDocumentId is not a directory")
        val doc = resolve(documentId)
        // The document's direct parent must be the given parent; a nested descendant is refused.
        if (canonical(doc.parentFile ?: doc) != canonical(parent)) {
            throw FileNotFoundException("$documentId is not in $parentDocumentId")
        }
        if (!deleteRecursively(doc)) throw FileNotFoundException("Failed to delete $documentId")
    }

    override fun renameDocument(documentId: String, displayName: String): String {
        requireEnabled()
        val file = resolve(documentId)
        if (!file.exists()) throw FileNotFoundException("$documentId not found")
        val parent = file.parentFile ?: throw FileNotFoundException("$documentId has no parent")
        // Renaming to the current name counts as a clash, so "a.sav" becomes "a.sav (2)".
        val target = uniqueName(parent, displayName)
        if (!file.renameTo(target)) throw FileNotFoundException("Failed to rename $documentId")
        return canonical(target)
    }

    override fun moveDocument(
        sourceDocumentId: String,
        sourceParentDocumentId: String,
        targetParentDocumentId: String,
    ): String {
        requireEnabled()
        val source = resolve(sourceDocumentId)
        val sourceParent = resolve(sourceParentDocumentId)
        val targetParent = resolve(targetParentDocumentId)
        if (!sourceParent.exists()) throw FileNotFoundException("$sourceParentDocumentId not found")
        if (!source.exists()) throw FileNotFoundException("$sourceDocumentId not found")
        if (canonical(source.parentFile ?: source) != canonical(sourceParent)) {
            throw FileNotFoundException("$sourceDocumentId is not in $sourceParentDocumentId")
        }
        if (!targetParent.exists() || !targetParent.isDirectory) {
            throw FileNotFoundException("$targetParentDocumentId is not a directory")
        }
        // The source keeps its name in the target folder unless that name is taken. A false result
        // from renameTo is reported as FileNotFoundException.
        val target = uniqueName(targetParent, source.name)
        if (!source.renameTo(target)) throw FileNotFoundException("Failed to move $sourceDocumentId")
        return canonical(target)
    }

    private fun enabled(): Boolean {
        // Without a context the provider counts as off; an unset key counts as on.
        val context = context ?: return false
        return context.getSharedPreferences(PrefsStore.NAME, Context.MODE_PRIVATE)
            .getBoolean(PrefsStore.FILE_PROVIDER, true)
    }

    private fun requireEnabled() {
        if (!enabled()) throw FileNotFoundException("The file provider is off")
    }

    /** docId -> File, only if the canonical path is basePath or under it; refuses a symlink that escapes. */
    private fun resolve(docId: String): File {
        // With base "/base", the id "/base/../etc" canonicalizes to "/etc" and is refused, and
        // "/base2/x" fails because the prefix must end in a separator.
        val path = canonical(File(docId))
        if (path != basePath && !path.startsWith(basePath + File.separator)) {
            throw FileNotFoundException("$docId is outside the app's directory")
        }
        return File(path)
    }

    /**
     * The same containment rule as resolve, returning false instead of throwing so callers can
     * filter directory entries.
     */
    private fun insideRoot(file: File): Boolean {
        val path = canonical(file)
        return path == basePath || path.startsWith(basePath + File.separator)
    }

    /**
     * canonicalPath resolves links and ".." segments; the absolutePath fallback after an
     * IOException leaves them unresolved.
     */
    private fun canonical(file: File): String =
        try {
            file.canonicalPath
        } catch (e: IOException) {
            file.absolutePath
        }

    /**
     * The name must land directly in parent: "a/b" normalizes to a parent of parent/a, and ".." to
     * one above parent, so both are refused. On a clash the counter goes after the whole name, so
     * "save.dat" becomes "save.dat (2)", then "save.dat (3)".
     */
    private fun uniqueName(parent: File, desired: String): File {
        var candidate = File(parent, desired)
        if (candidate.toPath().normalize().parent != parent.toPath().normalize()) {
            throw FileNotFoundException("$desired is not a valid name")
        }
        var n = 2
        while (candidate.exists()) candidate = File(parent, "$desired (${n++})")
        return candidate
    }

    /**
     * Children go first because a non-empty directory cannot be deleted. The walk stops at the
     * first failure, and entries already removed stay gone; an unlistable directory counts as a
     * failure.
     */
    private fun deleteRecursively(file: File): Boolean {
        if (file.isDirectory) {
            val children = file.listFiles() ?: return false
            children.forEach { if (!deleteRecursively(it)) return false }
        }
        return file.delete()
    }

    /**
     * The text after the last dot is lowercased and looked up, so "Icon.PNG" gives image/png. No
     * dot or an unknown extension gives application/octet-stream.
     */
    private fun mimeType(file: File): String {
        if (file.isDirectory) return DocumentsContract.Document.MIME_TYPE_DIR
        val dot = file.name.lastIndexOf('.')
        if (dot >= 0) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.name.substring(dot + 1).lowercase())
                ?.let { return it }
        }
        return "application/octet-stream"
    }

    /**
     * Flags reflect current filesystem permissions: delete needs a writable parent, rename a
     * writable file, and create inside a folder a writable folder.
     */
    private fun addRow(cursor: MatrixCursor, file: File) {
        var flags = 0
        if (file.isDirectory) {
            if (file.canWrite()) flags = flags or DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE
        } else {
            if (file.canWrite()) flags = flags or DocumentsContract.Document.FLAG_SUPPORTS_WRITE
        }
        if (file.parentFile?.canWrite() == true) {
            flags = flags or DocumentsContract.Document.FLAG_SUPPORTS_DELETE
        }
        if (file.canWrite()) {
            flags = flags or DocumentsContract.Document.FLAG_SUPPORTS_RENAME
        }
        val mime = mimeType(file)
        // Image files advertise thumbnails, which openDocumentThumbnail serves as the raw file.
        if (mime.startsWith("image/")) {
            flags = flags or DocumentsContract.Document.FLAG_SUPPORTS_THUMBNAIL
        }
        cursor.newRow().apply {
            // The canonical path is the same form resolve returns, so ids from listings map back
            // to the same file.
            add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, canonical(file))
            add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, file.name)
            add(DocumentsContract.Document.COLUMN_SIZE, file.length())
            add(DocumentsContract.Document.COLUMN_MIME_TYPE, mime)
            add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, file.lastModified())
            add(DocumentsContract.Document.COLUMN_FLAGS, flags.toLong())
            add(DocumentsContract.Document.COLUMN_ICON, R.mipmap.ic_launcher)
        }
    }

    companion object {
        private const val ALL_MIME_TYPES = "*/*"
        /**
         * Caps rows from one search, because the breadth-first walk could otherwise cover the
         * whole directory tree.
         */
        private const val MAX_SEARCH_RESULTS = 50

        /**
         * Used whenever a caller passes a null projection.
         */
        private val DEFAULT_ROOT_PROJECTION =
            arrayOf(
                DocumentsContract.Root.COLUMN_ROOT_ID,
                DocumentsContract.Root.COLUMN_MIME_TYPES,
                DocumentsContract.Root.COLUMN_FLAGS,
                DocumentsContract.Root.COLUMN_ICON,
                DocumentsContract.Root.COLUMN_TITLE,
                DocumentsContract.Root.COLUMN_SUMMARY,
                DocumentsContract.Root.COLUMN_DOCUMENT_ID,
                DocumentsContract.Root.COLUMN_AVAILABLE_BYTES,
            )

        private val DEFAULT_DOCUMENT_PROJECTION =
            arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                DocumentsContract.Document.COLUMN_FLAGS,
                DocumentsContract.Document.COLUMN_SIZE,
            )
    }
}
