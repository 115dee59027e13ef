// Run by gmavenplus at initialize: unpacks every AAR dependency to target/aar/<group>-<artifact>/
// (classes.jar, libs/, res/, AndroidManifest.xml, R.txt) and puts its classes.jar, plus any
// libs/*.jar, on the compile and test class paths in place of the AAR itself.
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def out = new File(project.build.directory, 'aar')
def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
def all = new LinkedHashSet(project.artifacts)
def extra = []
all.each { a ->
    if (a.type != 'aar' || !a.file?.name?.endsWith('.aar')) return
    def dir = new File(out, "${a.groupId}-${a.artifactId}")
    def stamp = new File(dir, '.stamp')
    def key = "${a.version} ${a.file.length()} ${a.file.lastModified()}"
    if (!stamp.exists() || stamp.text != key) {
        dir.deleteDir()
        dir.mkdirs()
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().each { e ->
                if (e.directory) return
                def f = new File(dir, e.name)
                f.parentFile.mkdirs()
                f.withOutputStream { o -> o << zip.getInputStream(e) }
            }
        }
        def classes = new File(dir, 'classes.jar')
        if (!classes.exists()) {   // a manifest-only AAR: an empty jar keeps the class path valid
            new java.util.zip.ZipOutputStream(new FileOutputStream(classes)).withCloseable { z ->
                z.putNextEntry(new java.util.zip.ZipEntry('META-INF/')); z.closeEntry()
            }
        }
        stamp.text = key
    }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = handler
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort()?.each { lib ->
        def x = new DefaultArtifact(a.groupId, "${a.artifactId}-${lib.name - '.jar'}", a.version, a.scope, 'jar', null, handler)
        x.file = lib
        extra << x
    }
}
project.resolvedArtifacts = new LinkedHashSet(all + extra)
