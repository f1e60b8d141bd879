// Puts each AAR's classes on Maven's class paths and packages the app's and the AARs' resources with aapt.
import groovy.xml.XmlSlurper
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def unzip = { File zip, File to, Closure<Boolean> take ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory && take(it.name) }.each { e ->
            def out = new File(to, e.name); out.parentFile.mkdirs()
            out.withOutputStream { it << z.getInputStream(e) }
        }
    }
}
def jarHandler = new DefaultArtifactHandler('jar'); jarHandler.addedToClasspath = true
def resDirs = [], packages = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aars/${a.groupId}-${a.artifactId}")
    def aar = new File(dir, 'aar')
    unzip(a.file, aar) { true }
    def classes = new File(dir, 'classes')
    aar.eachFileRecurse { if (it.name == 'classes.jar' || it.parentFile.name == 'libs') unzip(it, classes) { true } }
    a.file = classes; a.artifactHandler = jarHandler
    def res = new File(aar, 'res')
    if (res.directory) {
        res.eachFileRecurse { f ->
            if (f.name.endsWith('.xml')) f.text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                .replaceAll(/<item name="android:lStar">[^<]*<\/item>|<attr name="android:lStar"\s*\/>|\s+android:lStar="[^"]*"/, '')
        }
        resDirs << res
    }
    def rTxt = new File(aar, 'R.txt')
    if (rTxt.file && rTxt.length() > 0) packages << new XmlSlurper().parse(new File(aar, 'AndroidManifest.xml')).@package.text()
}
def gen = new File(target, 'generated-sources/r'); gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', "${project.basedir}/src/main/AndroidManifest.xml",
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-S', "${project.basedir}/src/main/res"]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['--extra-packages', packages.unique().join(':'), '-J', gen.path, '-F', new File(target, 'resources.ap_').path]
def proc = cmd.execute(); proc.waitForProcessOutput(System.out, System.err)
if (proc.exitValue() != 0) throw new IllegalStateException('aapt failed')
// The committed R.java is the app's R; aapt's copy of it only serves to compare the ids.
new File(gen, 'com/example/myvpn/R.java').renameTo(new File(target, 'aapt-R.java'))
project.addCompileSourceRoot(gen.path)
def config = new File(target, 'test-classes/com/android/tools/test_config.properties'); config.parentFile.mkdirs()
config.text = "android_merged_manifest=${project.basedir}/src/main/AndroidManifest.xml\n" +
        "android_resource_apk=${new File(target, 'resources.ap_')}\nandroid_custom_package=com.example.myvpn\n"
