// Maven-only Android glue, run by gmavenplus in generate-sources (bindings: project, session, log).
//  1. Resolves the <type>aar</type> dependencies declared in the pom (each declared with a
//     wildcard exclusion, so Maven itself only fetches the root) transitively, the way Gradle
//     does: highest version wins, POM <dependencyManagement> of androidx modules acts as version
//     constraints, an untyped dependency on an AAR-packaged module is taken as aar. The pom's own
//     <dependencyManagement> (e.g. an imported compose-bom) pins versions; a version the repository
//     lacks (partial mirror) is replaced by the next higher one it has, with a warning.
//  2. Unpacks every AAR (also AARs that Maven resolved itself, e.g. androidx.test:monitor from
//     Robolectric) and puts its classes.jar (+ libs/*.jar) on the compile/test classpath.
//  3. Runs aapt (Debian package 'aapt', framework from 'android-framework-res') over the app's
//     res + all library res: target/android/resources.ap_, plus R.java for every library package
//     (not for the app package: the app keeps its own R.java).
//  4. Writes com/android/tools/test_config.properties for Robolectric's binary resource mode.
import org.apache.maven.artifact.DefaultArtifact as MavenArtifact
import org.apache.maven.artifact.handler.manager.ArtifactHandlerManager
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact as AetherArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.VersionRangeRequest
import java.util.zip.ZipFile

def t0 = System.currentTimeMillis()
def repoSys = session.container.lookup(RepositorySystem)
def rss = session.repositorySession
def repos = project.remoteProjectRepositories
def jarHandler = session.container.lookup(ArtifactHandlerManager).getArtifactHandler('jar')
def target = new File(project.build.directory)
def props = project.properties
def frameworkApk = props.getProperty('android.framework.apk', '/usr/share/android-framework-res/framework-res.apk')
def aaptExe = props.getProperty('android.aapt', 'aapt')
if (!new File(frameworkApk).isFile() || !System.getenv('PATH').split(':').any { new File(it, aaptExe).canExecute() } && !new File(aaptExe).canExecute())
    throw new org.apache.maven.plugin.MojoExecutionException("android: needs '$aaptExe' and $frameworkApk: apt-get install -y aapt android-framework-res")
// KMP "-common" metadata artifacts that Gradle drops through its module metadata
def SKIP = ['org.jetbrains.kotlin:kotlin-stdlib-common', 'org.jetbrains.kotlin:kotlin-test-common',
            'org.jetbrains.kotlin:kotlin-test-annotations-common'] as Set

// ---------------------------------------------------------------- 1. resolve
def descs = [:]
def descriptor = { String g, String a, String v ->
    descs.computeIfAbsent("$g:$a:$v".toString()) {
        repoSys.readArtifactDescriptor(rss, new ArtifactDescriptorRequest(new AetherArtifact(g, a, 'pom', v), repos, null))
    }
}
def newer = { String x, String y -> y == null || new ComparableVersion(x) > new ComparableVersion(y) }
def cleanVersion = { String g, String a, String v ->
    if (!(v ==~ /^[\[(].*/)) return v
    def parts = v.replaceAll(/[\[\]() ]/, '').split(',', -1) as List
    if (parts.size() == 1 || parts[0] == parts[1]) return parts[0]
    def r = repoSys.resolveVersionRange(rss, new VersionRangeRequest(new AetherArtifact(g, a, 'pom', v), repos, null))
    return r.highestVersion.toString()
}
def excluded = { Collection excl, String g, String a ->
    excl.any { e -> (e.groupId == '*' || e.groupId == g) && (e.artifactId == '*' || e.artifactId == a) }
}

// <dependencyManagement> of the pom (e.g. an imported compose-bom) pins versions, Maven-style
def pinned = [:]
project.dependencyManagement?.dependencies?.each { pinned["$it.groupId:$it.artifactId".toString()] = it.version }
// a partial mirror may lack the exact version asked for: then take the next higher one it has
def pomExists = { String g, String a, String v ->
    try { repoSys.resolveArtifact(rss, new ArtifactRequest(new AetherArtifact(g, a, 'pom', v), repos, null)); true }
    catch (org.eclipse.aether.resolution.ArtifactResolutionException e) { false }
}
def bumped = [:]
def available = { String ga, String v ->
    def (g, a) = ga.split(':')
    if (pomExists(g, a, v)) return v
    def pre = { it ==~ /(?i).*-(alpha|beta|rc|dev).*/ }
    def r = repoSys.resolveVersionRange(rss, new VersionRangeRequest(new AetherArtifact(g, a, 'pom', "[$v,)"), repos, null))
    def alt = r.versions*.toString().findAll { pre(it) == pre(v) }.find { pomExists(g, a, it) }
    if (alt == null) throw new org.apache.maven.plugin.MojoExecutionException("$ga:$v is not in the repository and no higher version is")
    bumped[ga] = "$v -> $alt"
    return alt
}

def mavenArts = [:]   // ga -> artifact Maven resolved itself
project.artifacts.each { mavenArts["$it.groupId:$it.artifactId".toString()] = it }
def roots = project.dependencies.findAll { it.type == 'aar' }
def rootGas = roots.collect { "$it.groupId:$it.artifactId".toString() } as Set
def selected = [:]    // ga -> version
roots.each { selected["$it.groupId:$it.artifactId".toString()] = it.version }
mavenArts.each { ga, art -> if (!(ga in rootGas) && newer(art.version, selected[ga])) selected[ga] = art.version }
def mavenOwns = { String ga -> mavenArts[ga] != null && !(ga in rootGas) && selected[ga] == mavenArts[ga].version }

// path classes: C = main compile path, R = main runtime path, T = test path
def reached = [:]
boolean changed = true
int rounds = 0
while (changed) {
    changed = false; rounds++
    reached = [:].withDefault { [] as Set }
    def constraints = [:]
    def seen = [] as Set
    def queue = new ArrayDeque()
    roots.each { d ->
        queue << ["$d.groupId:$d.artifactId".toString(), d.scope == 'test' ? 'T' : 'C', []]
    }
    while (queue) {
        def (ga, cls, excl) = queue.poll()
        def key = "$ga|$cls|${excl.collect { "$it.groupId:$it.artifactId" }.sort()}".toString()
        if (!seen.add(key)) continue
        reached[ga] << cls
        if (mavenOwns(ga)) continue            // Maven already resolved this one and its subtree
        def av = available(ga, selected[ga])
        if (av != selected[ga]) { selected[ga] = av; changed = true }
        def (g, a) = ga.split(':')
        def d = descriptor(g, a, selected[ga])
        d.managedDependencies.each { md ->
            def ma = md.artifact
            if (ma.groupId.startsWith('androidx.')) {
                def mga = "$ma.groupId:$ma.artifactId".toString()
                def mv = cleanVersion(ma.groupId, ma.artifactId, ma.version)
                if (newer(mv, constraints[mga])) constraints[mga] = mv
            }
        }
        d.dependencies.each { dep ->
            def da = dep.artifact
            def dga = "$da.groupId:$da.artifactId".toString()
            if (dep.optional || !(dep.scope in ['compile', 'runtime']) || dga in SKIP) return
            if (excluded(excl, da.groupId, da.artifactId)) return
            def dv = pinned[dga] ?: cleanVersion(da.groupId, da.artifactId, da.version)
            if (newer(dv, selected[dga])) { selected[dga] = dv; changed = true }
            def dcls = cls == 'C' && dep.scope == 'runtime' ? 'R' : cls
            queue << [dga, dcls, (excl + dep.exclusions).unique()]
        }
    }
    constraints.each { ga, v ->
        if (!pinned[ga] && reached.containsKey(ga) && newer(v, selected[ga])) { selected[ga] = v; changed = true }
    }
}

def pomPackaging = { String g, String a, String v ->
    def f = repoSys.resolveArtifact(rss, new ArtifactRequest(new AetherArtifact(g, a, 'pom', v), repos, null)).artifact.file
    def m = f.text =~ /<packaging>\s*([^<\s]+)\s*<\/packaging>/
    m.find() ? m.group(1) : 'jar'
}
def resolveFile = { String g, String a, String v, String ext ->
    repoSys.resolveArtifact(rss, new ArtifactRequest(new AetherArtifact(g, a, ext, v), repos, null)).artifact.file
}

// final artifact set: Maven's own artifacts, minus the ones we took over, plus ours
def finalArts = []   // [g, a, v, scope, ext, file, mavenArtifact|null]
def rank = [compile: 0, provided: 1, runtime: 2, test: 3]
def widest = { String x, String y -> y == null ? x : (rank[x] <= rank[y] ? x : y) }
reached.each { ga, classes ->
    def scope = 'C' in classes ? 'compile' : ('R' in classes ? 'runtime' : 'test')
    if (mavenOwns(ga)) { mavenArts[ga].scope = widest(scope, mavenArts[ga].scope); return }
    if (mavenArts[ga] != null && !(ga in rootGas)) scope = widest(scope, mavenArts[ga].scope)
    def (g, a) = ga.split(':')
    def v = selected[ga]
    def packaging = pomPackaging(g, a, v)
    if (packaging == 'pom') return
    def ext = packaging == 'aar' ? 'aar' : 'jar'
    finalArts << [g, a, v, scope, ext, resolveFile(g, a, v, ext), null]
}
mavenArts.each { ga, art ->
    if (mavenOwns(ga)) finalArts << [art.groupId, art.artifactId, art.version, art.scope, art.type == 'aar' ? 'aar' : 'jar', art.file, art]
}

// ---------------------------------------------------------------- 2. unpack AARs, classpath
def aarRoot = new File(target, 'aar')
def libs = []        // [package, dir] of unpacked AARs, in resolution order
def newSet = new LinkedHashSet()
def addJar = { g, a, v, scope, String classifier, File f ->
    def art = new MavenArtifact(g, a, v, scope, 'jar', classifier, jarHandler)
    art.file = f; art.resolved = true
    newSet << art
}
finalArts.each { g, a, v, scope, ext, File file, mavenArt ->
    if (ext != 'aar') {
        if (mavenArt != null) newSet << mavenArt else addJar(g, a, v, scope, null, file)
        return
    }
    def dir = new File(aarRoot, "$g/$a-$v")
    def stamp = new File(dir, '.unpacked')
    if (!stamp.exists() || stamp.lastModified() < file.lastModified()) {
        dir.deleteDir(); dir.mkdirs()
        new ZipFile(file).withCloseable { z ->
            z.entries().findAll { !it.directory }.each { e ->
                def out = new File(dir, e.name)
                out.parentFile.mkdirs()
                out.withOutputStream { os -> z.getInputStream(e).withCloseable { os << it } }
            }
        }
        // aapt2-only syntax in library values that aapt 1 rejects: <id name="x"/>
        if (new File(dir, 'res').isDirectory()) new File(dir, 'res').eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                def txt = f.getText('UTF-8')
                def fixed = txt.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                if (fixed != txt) f.setText(fixed, 'UTF-8')
            }
        }
        stamp.text = file.path
    }
    def classes = new File(dir, 'classes.jar')
    if (classes.exists()) addJar(g, a, v, scope, null, classes)
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each {
        addJar(g, a, v, scope, 'libs-' + it.name - '.jar', it)
    }
    def manifest = new File(dir, 'AndroidManifest.xml')
    def pkg = manifest.exists() ? (manifest.text =~ /package\s*=\s*"([^"]+)"/).with { it.find() ? it.group(1) : null } : null
    libs << [ga: "$g:$a:$v", pkg: pkg, dir: dir, scope: scope]
}
// later mojos (kotlinc, javac, surefire) get their classpath from here (MavenProject re-filters it per mojo)
project.resolvedArtifacts = newSet

// ---------------------------------------------------------------- 3. aapt
def appManifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def appRes = new File(project.basedir, 'src/main/res')
def appPkg = (appManifest.text =~ /package\s*=\s*"([^"]+)"/).with { it.find(); it.group(1) }
def outDir = new File(target, 'android'); outDir.mkdirs()
def rDir = new File(target, 'generated-sources/r')
def rTestDir = new File(target, 'generated-test-sources/r')
def apk = new File(outDir, 'resources.ap_')
def assets = new File(outDir, 'assets'); assets.mkdirs()
def resLibs = libs.findAll { new File(it.dir, 'res').list()?.length }
def rPkgs = (libs.findAll { new File(it.dir, 'R.txt').with { f -> f.exists() && f.length() > 0 } }*.pkg - null - appPkg).unique()
def resDirs = [appRes] + resLibs.collect { new File(it.dir, 'res') }
def inputsKey = ([frameworkApk, rPkgs.join(':')] + resDirs*.path +
        ([appManifest] + (appRes.listFiles() ?: []).collectMany { it.listFiles() as List ?: [] }).collect { "$it:${it.lastModified()}" }).join('\n')
def keyFile = new File(outDir, 'aapt.inputs')
if (!(apk.exists() && keyFile.exists() && keyFile.text == inputsKey)) {
    // framework attributes newer than the framework-res.apk aapt compiles against (API 29 in Debian),
    // e.g. android:lStar (API 31): a stub 'android' package with their real ids, taken from android-all
    def fwDump = [aaptExe, 'dump', 'resources', frameworkApk].execute()
    def fwAttrs = [] as Set
    fwDump.inputStream.eachLine { l -> def m = l =~ /spec resource 0x0101\w+ android:attr\/(\w+):/; if (m.find()) fwAttrs << m.group(1) }
    fwDump.waitFor()
    def usedAttrs = [] as Set
    resDirs.each { r ->
        r.eachFileRecurse { f ->
            if (!f.name.endsWith('.xml')) return
            def txt = f.getText('UTF-8')
            [/name="android:(\w+)"/, /\sandroid:(\w+)\s*=/, /\?android:(?:attr\/)?(\w+)/].each { re ->
                def m = txt =~ re; while (m.find()) usedAttrs << m.group(1)
            }
        }
    }
    def missingAttrs = (usedAttrs - fwAttrs).sort()
    def includes = ['-I', frameworkApk]
    if (missingAttrs) {
        def androidAll = project.artifacts.find { it.groupId == 'org.robolectric' && it.artifactId == 'android-all' }?.file
        if (androidAll == null) throw new org.apache.maven.plugin.MojoExecutionException("android: need org.robolectric:android-all to look up ids of $missingAttrs")
        def attrClass = new URLClassLoader([androidAll.toURI().toURL()] as URL[], (ClassLoader) null).loadClass('android.R$attr')
        def stubDir = new File(outDir, 'framework-stub')
        new File(stubDir, 'res/values').mkdirs()
        new File(stubDir, 'AndroidManifest.xml').text = '<manifest package="android"/>\n'
        new File(stubDir, 'res/values/attrs.xml').text = '<resources>\n' + missingAttrs.collect { n ->
            "  <attr name=\"$n\"/>\n  <public type=\"attr\" name=\"$n\" id=\"0x${Integer.toHexString(attrClass.getField(n).getInt(null))}\"/>\n"
        }.join('') + '</resources>\n'
        def stubApk = new File(stubDir, 'android-stub.apk')
        def sp = [aaptExe, 'package', '-f', '-x', '-M', "$stubDir/AndroidManifest.xml", '-S', "$stubDir/res", '-F', stubApk.path].execute()
        def sout = sp.text
        if (sp.waitFor() != 0) throw new org.apache.maven.plugin.MojoExecutionException("android: stub framework: $sout")
        includes += ['-I', stubApk.path]
        log.info("android: framework attributes missing from $frameworkApk, stubbed with their android-all ids: $missingAttrs")
    }
    def cmd = [aaptExe, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', appManifest.path] + includes +
            resDirs.collectMany { ['-S', it.path] } +
            ['-F', apk.path, '-J', rDir.path, '--extra-packages', rPkgs.join(':'), '--output-text-symbols', outDir.path, '-0', 'arsc']
    rDir.deleteDir(); rDir.mkdirs(); rTestDir.deleteDir()
    new File(outDir, 'aapt.cmd').text = cmd.join(' ') + '\n'
    def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    // aapt warns about the stub's entry count at every lookup of a stubbed id; drop those lines
    def out = proc.inputStream.readLines().findAll { !(it =~ /ResourceType W .*(entry count inconsistent|is beyond type entryCount)/) }.join('\n')
    if (proc.waitFor() != 0) {
        log.error(out)
        throw new org.apache.maven.plugin.MojoExecutionException("aapt failed, see above; command in $outDir/aapt.cmd")
    }
    // the app keeps a hand-written R.java
    new File(rDir, appPkg.replace('.', '/') + '/R.java').delete()
    // R classes of test-only libraries (androidx.test.*) belong to the test sources
    def mainPkgs = libs.findAll { it.scope != 'test' }*.pkg as Set
    (rPkgs - mainPkgs).each { pkg ->
        def rel = pkg.replace('.', '/') + '/R.java'
        new File(rTestDir, rel).parentFile.mkdirs()
        new File(rDir, rel).renameTo(new File(rTestDir, rel))
    }
    if (out.trim()) log.info("aapt: " + out.trim())
    keyFile.text = inputsKey
}
project.addCompileSourceRoot(rDir.path)
if (rTestDir.isDirectory()) project.addTestCompileSourceRoot(rTestDir.path)

// ---------------------------------------------------------------- 4. Robolectric config
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def cfgProps = new Properties()
cfgProps.setProperty('android_merged_manifest', appManifest.absolutePath)
cfgProps.setProperty('android_resource_apk', apk.absolutePath)
cfgProps.setProperty('android_merged_assets', assets.absolutePath)
cfgProps.setProperty('android_custom_package', appPkg)
cfg.withWriter { cfgProps.store(it, null) }
bumped.each { ga, what -> log.warn("android: $ga $what (asked-for version not in the repository)") }
new File(outDir, 'classpath.txt').text = newSet.collect { "$it.groupId:$it.artifactId:$it.version:$it.scope ${it.file}" }.join('\n') + '\n'
log.info("android: ${newSet.size()} classpath entries (${libs.size()} AARs, resolution rounds: $rounds), " +
         "${rPkgs.size()} library R packages, ${System.currentTimeMillis() - t0} ms")
// the stand-ins (cards, servers, the start under Robolectric) build with the tests
project.addTestCompileSourceRoot(new File(project.basedir, 'stubs').path)
