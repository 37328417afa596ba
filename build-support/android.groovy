// Android build step for a plain Maven build (no Gradle, no Android SDK): Debian's aapt 10 + Robolectric.
// Run by gmavenplus-plugin (goal execute) in the generate-sources phase. Bindings: project, session, log.
//
// 1. Resolves the pom property android.dependencies (and android.testDependencies), "g:a:v" per entry
//    (optionally "g:a:v@jar"), with Maven's resolver but the Gradle way: the highest requested version wins;
//    versions listed there or in the pom's <dependencyManagement> are forced; aar- and jar-typed references
//    to one artifact are one artifact; exact ranges [x] are x; POM <dependencyManagement> entries of the
//    libraries act as Gradle constraints (collection 1.4.2 -> collection-ktx 1.4.2); a version the
//    repository does not serve becomes the nearest served one (logged); POM-only modules add no file.
//    android.excludes = g:a (or g:*) dropped everywhere (e.g. an artifact that is not served at all).
// 2. Unpacks each AAR under target/android/aars, rewrites the aapt2-only forms in its res that aapt 10
//    rejects (<id>, <macro>, <font>, format on android: attrs, <dimen>30%</dimen>), and puts classes.jar and
//    libs/*.jar on the compile and test class paths (project.setResolvedArtifacts). AARs that Maven resolved
//    itself (androidx.test:monitor from Robolectric) get the same treatment.
// 3. Merges the library manifests' components, meta-data and permissions into the app manifest
//    (${applicationId} replaced, tools:node="remove" honoured) -> target/android/AndroidManifest.xml.
// 4. Builds a stub "android" package with the public framework resources of android-all (API 35) that
//    framework-res.apk (API 29) lacks (android:lStar, @android:color/system_*, ...), at their real ids,
//    and runs aapt on app res (res/navigation staged as res/xml) + all library res -> resources.ap_ and
//    R.txt; writes R.java for the app (all symbols) and for every library package (the symbols of its own
//    R.txt) to target/generated-sources/r, plus the app's BuildConfig.java.
// 5. Writes com/android/tools/test_config.properties (keys read by Robolectric 4.18.1's
//    DefaultManifestFactory: android_merged_manifest, android_resource_apk, android_custom_package).
// Other properties: android.verbose, android.frameworkStub (true), android.skipResources (g:a list),
// android.mergeLibraryManifests (true), android.autoInstall (true: apt-get install aapt
// android-framework-res when missing and running as root). -Dname=value overrides the pom.
import org.apache.maven.artifact.handler.manager.ArtifactHandlerManager
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.collection.DependencyCollectionContext
import org.eclipse.aether.collection.DependencyGraphTransformationContext
import org.eclipse.aether.collection.DependencyGraphTransformer
import org.eclipse.aether.collection.DependencyManagement
import org.eclipse.aether.collection.DependencyManager
import org.eclipse.aether.collection.DependencySelector
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.graph.DependencyNode
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.ArtifactResolutionException
import org.eclipse.aether.resolution.VersionRangeRequest
import org.eclipse.aether.util.graph.transformer.ChainedDependencyGraphTransformer
import org.eclipse.aether.util.graph.transformer.ConflictResolver
import org.eclipse.aether.util.graph.transformer.JavaDependencyContextRefiner
import org.eclipse.aether.util.graph.transformer.JavaScopeDeriver
import org.eclipse.aether.util.graph.transformer.JavaScopeSelector
import org.eclipse.aether.util.graph.transformer.SimpleOptionalitySelector
import org.eclipse.aether.util.version.GenericVersionScheme

import groovy.transform.CompileStatic
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Node
import java.util.zip.ZipFile

// ---------------------------------------------------------------- helper classes
class HighestVersionSelector extends ConflictResolver.VersionSelector {
    @Override
    void selectVersion(ConflictResolver.ConflictContext ctx) {
        def best = null
        for (item in ctx.items) {
            if (best == null) { best = item; continue }
            int c = item.node.version.compareTo(best.node.version)
            if (c > 0 || (c == 0 && item.depth < best.depth)) best = item
        }
        ctx.winner = best
    }
}

class AndroidDependencyManager implements DependencyManager {
    Closure pick
    DependencyManagement manageDependency(Dependency d) {
        def a = d.artifact
        String v = pick(a.groupId, a.artifactId, a.version)
        if (v == null || v == a.version) return null
        def m = new DependencyManagement()
        m.version = v
        return m
    }
    Closure onConstraints
    // the <dependencyManagement> of a library's POM is how Gradle's dependency constraints are published
    DependencyManager deriveChildManager(DependencyCollectionContext ctx) { onConstraints(ctx.managedDependencies); this }
    boolean equals(Object o) { o.is(this) }
    int hashCode() { System.identityHashCode(this) }
}

// android.excludes: drop these g:a (or g:*) everywhere in the graph, e.g. an artifact the repository does not serve
class GlobalExclusions implements DependencySelector {
    DependencySelector delegate
    Set<String> excl
    boolean selectDependency(Dependency d) {
        def a = d.artifact
        !(excl.contains(a.groupId + ':' + a.artifactId) || excl.contains(a.groupId + ':*')) && delegate.selectDependency(d)
    }
    DependencySelector deriveChildSelector(DependencyCollectionContext ctx) {
        def c = delegate.deriveChildSelector(ctx)
        c.is(delegate) ? this : new GlobalExclusions(delegate: c, excl: excl)
    }
    boolean equals(Object o) { o instanceof GlobalExclusions && o.delegate == delegate && o.excl == excl }
    int hashCode() { delegate.hashCode() * 31 + excl.hashCode() }
}

// records aar-typed GAs and the dependency edges, then makes aar and jar references one artifact
class RecordAndNormalize implements DependencyGraphTransformer {
    Set<String> aarGAs
    Map<String, Set<String>> edges
    DependencyNode transformGraph(DependencyNode node, DependencyGraphTransformationContext ctx) {
        walk(node, Collections.newSetFromMap(new IdentityHashMap()))
        return node
    }
    void walk(DependencyNode n, Set seen) {
        if (!seen.add(n)) return
        def a = n.artifact
        String ga = a == null ? null : a.groupId + ':' + a.artifactId
        if (a != null && a.extension == 'aar') {
            aarGAs << ga
            n.artifact = new DefaultArtifact(a.groupId, a.artifactId, a.classifier, 'jar', a.version, a.properties, a.file)
        }
        for (c in n.children) {
            if (ga != null && c.artifact != null)
                edges.computeIfAbsent(ga) { new LinkedHashSet() } << (c.artifact.groupId + ':' + c.artifact.artifactId)
            walk(c, seen)
        }
    }
}

/** Minimal reader of a resources.arsc: entries of one package (first chunk with that id). */
@CompileStatic
class Arsc {
    static class Entry { String type; int typeId; int idx; String name; boolean isPublic; int dataType; int data; List<int[]> map }

    final Map<String, Map<Integer, Entry>> types = new LinkedHashMap<>()
    private final ByteBuffer b
    private final byte[] data

    Arsc(byte[] data, int wantPkg) {
        this.data = data
        b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        int o = u16(2)
        while (o < data.length) {
            int size = b.getInt(o + 4)
            if (u16(o) == 0x0200 && b.getInt(o + 8) == wantPkg) { readPackage(o, size); break }
            o += size
        }
    }

    private int u16(int o) { b.getShort(o) & 0xffff }

    private List<String> pool(int o) {
        int hs = u16(o + 2), count = b.getInt(o + 8), flags = b.getInt(o + 16), start = b.getInt(o + 20)
        boolean utf8 = (flags & 0x100) != 0
        List<String> out = new ArrayList<>(count)
        for (int i = 0; i < count; i++) {
            int p = o + start + b.getInt(o + hs + 4 * i)
            if (utf8) {
                int n = b.get(p) & 0xff; p += (n & 0x80) != 0 ? 2 : 1
                int len = b.get(p) & 0xff
                if ((len & 0x80) != 0) { len = ((len & 0x7f) << 8) | (b.get(p + 1) & 0xff); p += 2 } else p += 1
                out.add(new String(data, p, len, 'UTF-8'))
            } else {
                int len = u16(p); p += 2
                if ((len & 0x8000) != 0) { len = ((len & 0x7fff) << 16) | u16(p); p += 2 }
                char[] cs = new char[len]
                for (int k = 0; k < len; k++) cs[k] = (char) u16(p + 2 * k)
                out.add(new String(cs))
            }
        }
        out
    }

    private void readPackage(int o, int size) {
        int chs = u16(o + 2)
        List<String> typeNames = pool(o + b.getInt(o + 268))
        List<String> keys = pool(o + b.getInt(o + 276))
        int typeIdOffset = chs >= 288 ? b.getInt(o + 284) : 0
        Map<Integer, int[]> specFlags = new HashMap<>()
        int q = o + chs
        while (q < o + size) {
            int t = u16(q), th = u16(q + 2), ts = b.getInt(q + 4)
            if (t == 0x0202) {
                int id = b.get(q + 8) & 0xff, n = b.getInt(q + 12)
                int[] f = new int[n]
                for (int i = 0; i < n; i++) f[i] = b.getInt(q + th + 4 * i)
                specFlags.put(id, f)
            } else if (t == 0x0201) {
                int id = b.get(q + 8) & 0xff, fl = b.get(q + 9) & 0xff, n = b.getInt(q + 12), es = b.getInt(q + 16)
                String tname = typeNames.get(id - 1 - typeIdOffset)
                Map<Integer, Entry> entries = types.get(tname)
                if (entries == null) { entries = new TreeMap<>(); types.put(tname, entries) }
                int[] spec = specFlags.get(id)
                for (int i = 0; i < n; i++) {
                    int idx, off
                    if ((fl & 0x01) != 0) { idx = u16(q + th + 4 * i); off = u16(q + th + 4 * i + 2) * 4 }
                    else if ((fl & 0x02) != 0) { idx = i; int v = u16(q + th + 2 * i); if (v == 0xffff) continue; off = v * 4 }
                    else { idx = i; off = b.getInt(q + th + 4 * i); if (off == -1) continue }
                    if (entries.containsKey(idx)) continue
                    int e = q + es + off
                    int esz = u16(e), efl = u16(e + 2)
                    Entry rec = new Entry(type: tname, typeId: id, idx: idx,
                            isPublic: spec != null && spec.length > idx && (spec[idx] & 0x40000000) != 0)
                    if ((efl & 0x0008) != 0) { rec.name = keys.get(esz); rec.dataType = efl >> 8; rec.data = b.getInt(e + 4) }
                    else {
                        rec.name = keys.get(b.getInt(e + 4))
                        if ((efl & 0x0001) != 0) {
                            int cnt = b.getInt(e + 12)
                            rec.map = new ArrayList<>()
                            for (int k = 0; k < cnt; k++) {
                                int m = e + esz + 12 * k
                                rec.map.add([b.getInt(m), b.get(m + 7) & 0xff, b.getInt(m + 8)] as int[])
                            }
                        } else { rec.dataType = b.get(e + 11) & 0xff; rec.data = b.getInt(e + 12) }
                    }
                    entries.put(idx, rec)
                }
            }
            q += ts
        }
    }
}

// ---------------------------------------------------------------- setup
long t0 = System.currentTimeMillis()
Properties props = new Properties()
props.putAll(project.properties)
props.putAll(session.userProperties)   // -Dandroid.dependencies=... overrides the pom
File base = project.basedir
File target = new File(project.build.directory)
File work = new File(target, 'android')
work.mkdirs()
boolean verbose = (props['android.verbose'] ?: 'false') == 'true'
def info = { String s -> log.info('[android] ' + s) }
long tPhase = System.currentTimeMillis()
def phase = { String name -> long now = System.currentTimeMillis(); if (verbose) info("time: $name ${now - tPhase} ms"); tPhase = now }

RepositorySystem repoSystem = session.container.lookup(RepositorySystem)
def repos = project.remoteProjectRepositories
def repoSession = new DefaultRepositorySystemSession(session.repositorySession)
def scheme = new GenericVersionScheme()

def parseList = { String s -> (s ?: '').split(/[\s,]+/).findAll { it } as List<String> }
List<String> mainCoords = parseList(props['android.dependencies'])
List<String> testCoords = parseList(props['android.testDependencies'])

// forced versions: the android lists and the pom's <dependencyManagement>
Map<String, String> forced = [:]
project.dependencyManagement?.dependencies?.each { forced[it.groupId + ':' + it.artifactId] = it.version }
(mainCoords + testCoords).each { c -> def x = c.split(':'); forced[x[0] + ':' + x[1]] = x[2] }

Map<String, List> servedCache = [:]
def served = { String g, String a ->
    servedCache.computeIfAbsent(g + ':' + a) {
        try {
            // re-parse: the resolver's Version objects come from Maven's class realm, not ours
            repoSystem.resolveVersionRange(repoSession, new VersionRangeRequest(new DefaultArtifact(g, a, 'pom', '[0,)'), repos, null))
                    .versions.collect { scheme.parseVersion(it.toString()) }
        } catch (Exception e) { [] }
    }
}
def isPre = { v -> v.toString() =~ /(?i)(alpha|beta|rc|dev|snapshot|-m\d)/ }
Map<String, String> substitutions = new TreeMap<>()
Map<String, String> minVersions = [:]     // constraints of the previous pass that apply (GA in the graph)
def pick = { String g, String a, String req ->
    String ga = g + ':' + a
    if (forced[ga]) return forced[ga]
    def m = (req =~ /^\[([^,\]\[()]+)(?:,\s*([^,\]]+))?\]$/)
    String want = req
    if (m.matches() && (m.group(2) == null || m.group(2) == m.group(1))) want = m.group(1)
    if (want.startsWith('[') || want.startsWith('(')) return null
    if (!(want ==~ /\d.*/)) return null   // e.g. 'unspecified' in a broken POM: let the other requests win
    if (minVersions[ga] && scheme.parseVersion(minVersions[ga]) > scheme.parseVersion(want)) want = minVersions[ga]
    def vs = served(g, a)
    if (vs.isEmpty()) return want
    def wantV = scheme.parseVersion(want)
    if (vs.any { it.compareTo(wantV) == 0 }) return want
    def higher = vs.findAll { it > wantV }
    def chosen = higher.findAll { !isPre(it) }.min() ?: higher.min() ?: vs.findAll { it < wantV }.max()
    substitutions[ga + ':' + want] = chosen.toString()
    return chosen.toString()
}

Set<String> aarGAs = new HashSet<>()
Map<String, Set<String>> edges = [:]
Map<String, String> constraints = [:]
def onConstraints = { List<Dependency> managed ->
    managed?.each { d ->
        def a = d.artifact
        String ga = a.groupId + ':' + a.artifactId
        if (a.version && !a.version.startsWith('[') && !a.version.startsWith('(') && !a.version.contains('$') &&
                (constraints[ga] == null || scheme.parseVersion(a.version) > scheme.parseVersion(constraints[ga])))
            constraints[ga] = a.version
    }
}
repoSession.dependencyManager = new AndroidDependencyManager(pick: pick, onConstraints: onConstraints)
Set<String> excludes = parseList(props['android.excludes']) as Set
if (excludes) repoSession.dependencySelector = new GlobalExclusions(delegate: repoSession.dependencySelector, excl: excludes)
repoSession.dependencyGraphTransformer = new ChainedDependencyGraphTransformer(
        new RecordAndNormalize(aarGAs: aarGAs, edges: edges),
        new ConflictResolver(new HighestVersionSelector(), new JavaScopeSelector(), new SimpleOptionalitySelector(), new JavaScopeDeriver()),
        new JavaDependencyContextRefiner())

// ---------------------------------------------------------------- collect
def collect = new CollectRequest()
collect.repositories = repos
def toDep = { String c, String scope ->
    def x = c.split('@')
    def p = x[0].split(':')
    String ext = x.length > 1 ? x[1] : 'aar'
    if (ext == 'aar') aarGAs << (p[0] + ':' + p[1])
    new Dependency(new DefaultArtifact(p[0], p[1], '', ext, p[2]), scope)
}
mainCoords.each { collect.addDependency(toDep(it, 'compile')) }
testCoords.each { collect.addDependency(toDep(it, 'test')) }

// flatten: GA -> [g, a, v, scope]
Map<String, Map> nodes = new LinkedHashMap<>()
def flatten
flatten = { DependencyNode n ->
    for (c in n.children) {
        def a = c.artifact
        String ga = a.groupId + ':' + a.artifactId
        if (!nodes.containsKey(ga)) {
            nodes[ga] = [g: a.groupId, a: a.artifactId, v: a.version, scope: c.dependency.scope ?: 'compile']
            flatten(c)
        }
    }
}
// collect until the constraints (e.g. collection 1.4.2 -> collection-ktx 1.4.2) raise nothing more
for (int pass = 1; pass <= 4; pass++) {
    nodes.clear(); edges.clear(); constraints.clear(); substitutions.clear()
    flatten(repoSystem.collectDependencies(repoSession, collect).root)
    Map<String, String> raise = [:]
    constraints.each { ga, v ->
        def n = nodes[ga]
        if (n != null && !forced[ga] && scheme.parseVersion(v) > scheme.parseVersion(n.v) &&
                (minVersions[ga] == null || scheme.parseVersion(v) > scheme.parseVersion(minVersions[ga]))) raise[ga] = v
    }
    if (raise.isEmpty()) break
    raise.each { ga, v -> if (verbose) info("constraint: $ga ${nodes[ga].v} -> $v"); minVersions[ga] = v }
}
substitutions.each { k, v -> info("not served: $k -> using $v") }
phase('collect')

// ---------------------------------------------------------------- resolve + unpack
def resolveFile = { String g, String a, String v, List<String> exts ->
    for (ext in exts) {
        try {
            return [ext, repoSystem.resolveArtifact(repoSession, new ArtifactRequest(new DefaultArtifact(g, a, '', ext, v), repos, null)).artifact.file]
        } catch (ArtifactResolutionException e) { /* try next */ }
    }
    try {   // POM-only modules (e.g. kotlin-stdlib-common 2.x) bring only their dependencies, as in Gradle
        repoSystem.resolveArtifact(repoSession, new ArtifactRequest(new DefaultArtifact(g, a, '', 'pom', v), repos, null))
        return ['pom', null]
    } catch (ArtifactResolutionException e) { /* really missing */ }
    throw new IllegalStateException("[android] cannot resolve $g:$a:$v (not served?); drop it with -Dandroid.excludes=$g:$a or pin another version in <dependencyManagement>")
}
// AAR resources are written for aapt2; rewrite the few aapt2-only forms that aapt 10 rejects
final String PATCH_VERSION = 'patch-5'
def patchRes = { File resDir ->
    // <macro name="m">value</macro> (aapt2 compile-time substitution): inline @macro/m everywhere, drop the declarations
    Map<String, String> macros = [:]
    resDir.eachDir { d ->
        if (!d.name.startsWith('values')) return
        d.eachFileMatch(~/.*\.xml/) { f -> (f.getText('UTF-8') =~ /(?s)<macro\s+name="([^"]+)"\s*>(.*?)<\/macro>/).each { m, n, v -> macros[n] = v.trim() } }
    }
    def expand = { String t ->
        for (int i = 0; i < 5 && t.contains('@macro/'); i++)
            t = t.replaceAll(/@macro\/([A-Za-z0-9_.]+)/) { all, n -> macros.containsKey(n) ? macros[n] : all }
        t
    }
    resDir.eachDir { d ->
        d.eachFileMatch(~/.*\.xml/) { f ->
            String t = f.getText('UTF-8'), o = t
            if (d.name.startsWith('values')) {
                // <id name="x"/>  ->  <item type="id" name="x"/>
                t = t.replaceAll(/<id(\s+name="[^"]*")\s*\/>/, '<item type="id"$1/>')
                t = t.replaceAll(/<id(\s+name="[^"]*")\s*>\s*<\/id>/, '<item type="id"$1/>')
                // <attr format="float" name="android:alpha"/> in a declare-styleable: a framework attr cannot get a format
                t = t.replaceAll(/<attr\b[^>]*>/) { String tag -> tag.contains('name="android:') ? tag.replaceAll(/\s+format="[^"]*"/, '') : tag }
                t = t.replaceAll(/(?s)\s*<macro\s+name="[^"]+"\s*>.*?<\/macro>/, '')
                // <font name="x">@font/y</font> (aapt2 shorthand)  ->  <item type="font" name="x">@font/y</item>
                t = t.replaceAll(/(?s)<font(\s+name="[^"]*")\s*>(.*?)<\/font>/, '<item type="font"$1>$2</item>')
                // <dimen name="x">30%</dimen>: aapt 10 wants the fraction format spelled out
                t = t.replaceAll(/<dimen(\s+name="[^"]*")\s*>\s*(-?[0-9.]+%p?)\s*<\/dimen>/, '<item$1 type="dimen" format="fraction">$2</item>')
            }
            if (macros && t.contains('@macro/')) t = expand(t)
            if (t != o) f.setText(t, 'UTF-8')
        }
    }
}
def unpack = { File aar, String id ->
    File dir = new File(work, 'aars/' + id)
    File marker = new File(dir, '.unpacked')
    if (marker.exists() && marker.lastModified() >= aar.lastModified() && marker.text.endsWith(PATCH_VERSION)) return dir
    dir.deleteDir(); dir.mkdirs()
    new ZipFile(aar).withCloseable { z ->
        z.entries().each { e ->
            File out = new File(dir, e.name)
            if (!out.canonicalPath.startsWith(dir.canonicalPath)) return
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { os -> z.getInputStream(e).withCloseable { is -> os << is } }
        }
    }
    File res = new File(dir, 'res')
    if (res.isDirectory()) patchRes(res)
    marker.text = aar.path + ' ' + PATCH_VERSION
    return dir
}
def manifestPackage = { File mf ->
    if (!mf.isFile()) return null
    def m = (mf.getText('UTF-8') =~ /(?s)<manifest[^>]*?\spackage\s*=\s*"([^"]+)"/)
    m.find() ? m.group(1) : null
}

def handlerMgr = session.container.lookup(ArtifactHandlerManager)
def jarHandler = handlerMgr.getArtifactHandler('jar')
def mkArtifact = { String g, String a, String v, String scope, String classifier, File f ->
    def art = new org.apache.maven.artifact.DefaultArtifact(g, a, v, scope, 'jar', classifier, jarHandler)
    art.file = f
    art.resolved = true
    art
}

List libs = []          // android libraries (AARs) of the main scope: [ga, dir, pkg, noRes]
Set<String> skipResources = parseList(props['android.skipResources']) as Set
List cpArtifacts = []   // maven artifacts to put on the class paths
nodes.each { ga, n ->
    List<String> exts = aarGAs.contains(ga) ? ['aar', 'jar'] : ['jar', 'aar']
    def (ext, file) = resolveFile(n.g, n.a, n.v, exts)
    String scope = n.scope == 'test' ? 'test' : 'compile'   // runtime-scoped android deps are visible to javac/kotlinc too
    if (ext == 'pom') return
    if (ext == 'aar') {
        File dir = unpack(file, "${n.g}-${n.a}-${n.v}")
        File classes = new File(dir, 'classes.jar')
        if (classes.isFile()) cpArtifacts << mkArtifact(n.g, n.a, n.v, scope, null, classes)
        new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort()?.each { j ->
            cpArtifacts << mkArtifact(n.g, n.a, n.v, scope, 'libs-' + j.name.replace('.jar', ''), j)
        }
        // legacy com.android.support libraries: classes yes, resources no (their resources, same names with other
        // formats, clash with androidx.core's; their R classes are still generated, with androidx's ids)
        boolean noRes = n.g == 'com.android.support' || skipResources.contains(ga)
        if (scope != 'test') libs << [ga: ga, dir: dir, pkg: manifestPackage(new File(dir, 'AndroidManifest.xml')), noRes: noRes]
    } else {
        cpArtifacts << mkArtifact(n.g, n.a, n.v, scope, null, file)
    }
}

phase('resolve+unpack')
// merge with what Maven resolved itself (robolectric, junit, android-all, kotlin ...); AARs in there get unpacked
Map<String, Object> byKey = new LinkedHashMap<>()
def keyOf = { art -> art.groupId + ':' + art.artifactId + ':' + (art.classifier ?: '') }
project.artifacts.each { art ->
    if (art.type == 'aar') {
        File dir = unpack(art.file, "${art.groupId}-${art.artifactId}-${art.version}")
        File classes = new File(dir, 'classes.jar')
        if (classes.isFile()) { def x = mkArtifact(art.groupId, art.artifactId, art.version, art.scope, null, classes); byKey[keyOf(x)] = x }
    } else {
        byKey[keyOf(art)] = art
    }
}
// same artifact from both sides: the higher version wins, with the wider scope of the two
def width = [test: 0, runtime: 1, provided: 2, system: 2, compile: 3]
cpArtifacts.each { art ->
    def old = byKey[keyOf(art)]
    if (old == null) { byKey[keyOf(art)] = art; return }
    def win = scheme.parseVersion(art.version) > scheme.parseVersion(old.version) ? art : old
    def lose = win.is(art) ? old : art
    if ((width[lose.scope] ?: 0) > (width[win.scope] ?: 0)) win.scope = lose.scope
    byKey[keyOf(art)] = win
}
project.setResolvedArtifacts(new LinkedHashSet(byKey.values()))

// ---------------------------------------------------------------- resource priority order
// a library before its own dependencies (so it overrides them), otherwise in declaration order
List<String> order = []
Set<String> visiting = new HashSet<>(), done = new HashSet<>()
def visit
visit = { String ga ->
    if (done.contains(ga) || visiting.contains(ga)) return
    visiting << ga
    edges[ga]?.each { visit(it) }
    visiting.remove(ga); done << ga
    order << ga
}
nodes.keySet().each { visit(it) }
order = order.reverse()
Map libByGa = libs.collectEntries { [(it.ga): it] }
List orderedLibs = order.findAll { libByGa.containsKey(it) }.collect { libByGa[it] }

// ---------------------------------------------------------------- manifest merge
File appManifest = new File(base, props['android.manifest'] ?: 'src/main/AndroidManifest.xml')
String appPkg = manifestPackage(appManifest)
// the package of R and BuildConfig when the classes live in another package than the app id (AGP's namespace)
String rPkg = props['android.customPackage'] ?: appPkg
boolean mergeLibManifests = (props['android.mergeLibraryManifests'] ?: 'true') == 'true'
def dbf = DocumentBuilderFactory.newInstance()
dbf.namespaceAware = true
final String ANDROID = 'http://schemas.android.com/apk/res/android'
final String TOOLS = 'http://schemas.android.com/tools'
def doc = dbf.newDocumentBuilder().parse(appManifest)
def manifestEl = doc.documentElement
def elementChildren = { el -> def l = []; def nl = el.childNodes; for (int i = 0; i < nl.length; i++) if (nl.item(i).nodeType == Node.ELEMENT_NODE) l << nl.item(i); l }
def appEl = elementChildren(manifestEl).find { it.localName == 'application' }
if (appEl == null) { appEl = doc.createElement('application'); manifestEl.appendChild(appEl) }
def stripTools
stripTools = { el ->
    def attrs = el.attributes
    for (int i = attrs.length - 1; i >= 0; i--) {
        def at = attrs.item(i)
        if (at.namespaceURI == TOOLS || (at.name == 'xmlns:tools')) attrs.removeNamedItemNS(at.namespaceURI, at.localName)
        else if (at.value.contains('${applicationId}')) at.value = at.value.replace('${applicationId}', appPkg)
    }
    elementChildren(el).each { stripTools(it) }
}
def nameOf = { el -> el.getAttributeNS(ANDROID, 'name') }
// the app's tools:node="remove" elements keep the libraries' elements of that tag and name out
Set<String> removed = new HashSet<>()
def findRemoved
findRemoved = { el -> elementChildren(el).each { c -> if (c.getAttributeNS(TOOLS, 'node') == 'remove') removed << (c.localName + ' ' + nameOf(c)); findRemoved(c) } }
findRemoved(manifestEl)
def mergeInto
mergeInto = { parent, List children ->
    children.each { ch ->
        if (removed.contains(ch.localName + ' ' + nameOf(ch))) return
        def same = elementChildren(parent).find { it.localName == ch.localName && nameOf(it) && nameOf(it) == nameOf(ch) }
        if (same != null) mergeInto(same, elementChildren(ch))
        else parent.appendChild(doc.importNode(ch, true))
    }
}
if (mergeLibManifests) {
    orderedLibs.each { lib ->
        File mf = new File(lib.dir, 'AndroidManifest.xml')
        if (!mf.isFile()) return
        def ldoc = dbf.newDocumentBuilder().parse(mf)
        def lroot = ldoc.documentElement
        elementChildren(lroot).each { ch ->
            if (ch.localName in ['uses-permission', 'permission', 'uses-feature']) mergeInto(manifestEl, [ch])
            else if (ch.localName == 'application') mergeInto(appEl, elementChildren(ch).findAll { it.localName in ['activity', 'activity-alias', 'service', 'receiver', 'provider', 'meta-data', 'uses-library', 'property'] })
        }
    }
}
def dropRemoved
dropRemoved = { el -> elementChildren(el).each { c -> if (c.getAttributeNS(TOOLS, 'node') == 'remove') el.removeChild(c) else dropRemoved(c) } }
dropRemoved(manifestEl)
stripTools(manifestEl)
def dropBlank
dropBlank = { node ->
    def nl = node.childNodes
    for (int i = nl.length - 1; i >= 0; i--) {
        def c = nl.item(i)
        if (c.nodeType == Node.TEXT_NODE && c.nodeValue.trim().isEmpty()) node.removeChild(c)
        else if (c.nodeType == Node.ELEMENT_NODE) dropBlank(c)
    }
}
dropBlank(manifestEl)
File mergedManifest = new File(work, 'AndroidManifest.xml')
def transformer = TransformerFactory.newInstance().newTransformer()
transformer.setOutputProperty(OutputKeys.INDENT, 'yes')
mergedManifest.withOutputStream { os -> transformer.transform(new DOMSource(doc), new StreamResult(os)) }

phase('merge class path, manifest')
// ---------------------------------------------------------------- aapt
File frameworkRes = new File(props['android.frameworkRes'] ?: '/usr/share/android-framework-res/framework-res.apk')
String aapt = props['android.aapt'] ?: 'aapt'
def haveTools = { frameworkRes.isFile() && ['/usr/bin/aapt', '/usr/local/bin/aapt'].any { new File(it).canExecute() } }
if (!haveTools() && (props['android.autoInstall'] ?: 'true') == 'true' && new File('/usr/bin/apt-get').canExecute() &&
        'id -u'.execute().text.trim() == '0') {
    // root on Debian/Ubuntu: install the two packages (update the package lists only if the first try fails)
    info('installing Debian packages aapt android-framework-res')
    def apt = { List<String> c -> def p = new ProcessBuilder(c).redirectErrorStream(true); p.environment().put('DEBIAN_FRONTEND', 'noninteractive'); def pr = p.start(); pr.inputStream.text; pr.waitFor() }
    if (apt(['apt-get', 'install', '-y', '-q', 'aapt', 'android-framework-res']) != 0) {
        apt(['apt-get', 'update', '-q'])
        apt(['apt-get', 'install', '-y', '-q', 'aapt', 'android-framework-res'])
    }
}
if (!haveTools())
    throw new IllegalStateException('[android] needs Debian packages aapt and android-framework-res: apt-get install -y aapt android-framework-res')

def run = { List<String> cmd, File dir ->
    if (verbose) info(cmd.join(' '))
    def pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
    def proc = pb.start()
    String out = proc.inputStream.getText('UTF-8')
    int rc = proc.waitFor()
    if (rc != 0) throw new IllegalStateException("[android] command failed ($rc): ${cmd.join(' ')}\n$out")
    if (verbose && out) info(out)
    out
}

// Stub "android" package with the public framework resources of android-all (API 35) that framework-res.apk
// (API 29) lacks -- android:lStar, @android:color/system_*, ... -- at their real ids, so that aapt 10 compiles
// newer AndroidX/Material resources. Generated from android-all's resources.arsc, cached per android-all version.
List<String> includes = [frameworkRes.path]
def androidAll = project.artifacts.find { it.groupId == 'org.robolectric' && it.artifactId == 'android-all' }
if (androidAll != null && (props['android.frameworkStub'] ?: 'true') == 'true') {
    File stubDir = new File(work, 'framework-stub-' + androidAll.version)
    File stubApk = new File(stubDir, 'framework-stub.apk')
    if (!stubApk.isFile()) {
        long ts = System.currentTimeMillis()
        def readArsc = { File f -> new ZipFile(f).withCloseable { z -> z.getInputStream(z.getEntry('resources.arsc')).bytes } }
        def a35 = new Arsc(readArsc(androidAll.file), 1)
        def a29 = new Arsc(readArsc(frameworkRes), 1)
        Set<String> javaKeywords = ('abstract assert boolean break byte case catch char class const continue default do double else enum ' +
                'extends final finally float for goto if implements import instanceof int interface long native new package private ' +
                'protected public return short static strictfp super switch synchronized this throw throws transient try void ' +
                'volatile while true false null').split(' ') as Set
        def fmtBits = [1: 'reference', 2: 'string', 4: 'integer', 8: 'boolean', 0x10: 'color', 0x20: 'float', 0x40: 'dimension', 0x80: 'fraction']
        StringBuilder defs = new StringBuilder(), pubs = new StringBuilder()
        Set<String> publicIds = new HashSet<>()
        Set<String> enumNames = new LinkedHashSet<>()
        def id35 = a35.types['id']
        int count = 0
        a35.types.each { String tname, Map entries ->
            if (tname.startsWith('^')) return
            Set<String> have = new HashSet<>((a29.types[tname] ?: [:]).values()*.name)
            entries.values().findAll { it.isPublic && !have.contains(it.name) }.each { e ->
                count++
                String n = e.name
                String pub = "  <public type=\"$tname\" name=\"$n\" id=\"${String.format('0x%08x', 0x01000000 | (e.typeId << 16) | e.idx)}\"/>\n"
                if (tname in ['attr', 'id', 'color', 'dimen', 'string', 'bool', 'integer', 'array', 'drawable', 'style', 'fraction']) pubs << pub
                switch (tname) {
                    case 'attr':
                        int fmt = 0xffff
                        List kids = []
                        e.map?.each { int[] m ->
                            if (m[0] == 0x01000000) fmt = m[2]
                            else if ((m[0] >>> 24) == 1 && ((m[0] >> 16) & 0xff) == 2) {
                                String kn = id35[m[0] & 0xffff]?.name
                                if (kn && !javaKeywords.contains(kn)) kids << [kn, m[2]]   // aapt 10 rejects an enum named 'default'
                            }
                        }
                        List<String> f = fmtBits.findAll { bit, x -> (fmt & bit) != 0 }.collect { it.value }
                        String fa = (fmt & 0xffff) == 0xffff || f.isEmpty() ? '' : " format=\"${f.join('|')}\""
                        if (kids) {
                            String tag = (fmt & 0x20000) ? 'flag' : 'enum'
                            defs << "  <attr name=\"$n\"$fa>\n"
                            kids.each { k -> defs << "    <$tag name=\"${k[0]}\" value=\"${tag == 'flag' ? String.format('0x%08x', k[1]) : k[1]}\"/>\n"; enumNames << k[0] }
                            defs << "  </attr>\n"
                        } else defs << "  <attr name=\"$n\"$fa/>\n"
                        break
                    case 'id': defs << "  <item type=\"id\" name=\"$n\"/>\n"; publicIds << n; break
                    case 'color': defs << "  <color name=\"$n\">#ff000000</color>\n"; break
                    case 'dimen': defs << "  <dimen name=\"$n\">0dp</dimen>\n"; break
                    case 'string': defs << "  <string name=\"$n\">$n</string>\n"; break
                    case 'bool': defs << "  <bool name=\"$n\">false</bool>\n"; break
                    case 'integer': defs << "  <integer name=\"$n\">0</integer>\n"; break
                    case 'array': defs << "  <array name=\"$n\"/>\n"; break
                    case 'drawable': defs << "  <drawable name=\"$n\">#00000000</drawable>\n"; break
                    case 'style': defs << "  <style name=\"$n\" parent=\"\"/>\n"; break
                    case 'fraction': defs << "  <fraction name=\"$n\">0%</fraction>\n"; break
                    default: log.warn("[android] framework stub: no stub for $tname/$n"); count--
                }
            }
        }
        // enum/flag names become ids of the stub; keep them clear of framework-res's id range
        int next = 0x7000
        enumNames.findAll { !publicIds.contains(it) }.each { n -> pubs << "  <public type=\"id\" name=\"$n\" id=\"${String.format('0x%08x', 0x01020000 | next++)}\"/>\n" }
        stubDir.deleteDir()
        new File(stubDir, 'res/values').mkdirs()
        new File(stubDir, 'res/values/stub.xml').setText('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + defs + pubs + '</resources>\n', 'UTF-8')
        new File(stubDir, 'AndroidManifest.xml').text = '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n'
        run([aapt, 'package', '-f', '-x', '-M', 'AndroidManifest.xml', '-S', 'res', '-F', stubApk.path], stubDir)
        info("framework stub: $count resources of android-all ${androidAll.version} missing from framework-res.apk, ${System.currentTimeMillis() - ts} ms")
    }
    includes << stubApk.path
}

phase('framework stub')
File genR = new File(target, 'generated-sources/r')
genR.deleteDir(); genR.mkdirs()
File resApk = new File(work, 'resources.ap_')
resApk.delete()
File rTxt = new File(work, 'R.txt')
rTxt.delete()
// R.java files are written below from R.txt (aapt's --extra-packages would give every library a full copy: 100 MB of source)
File aaptJ = new File(work, 'aapt-java')   // aapt writes R.txt only along with R.java; that R.java is not used
aaptJ.deleteDir(); aaptJ.mkdirs()
List<String> cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
                    '-M', mergedManifest.path, '-F', resApk.path, '-J', aaptJ.path, '--output-text-symbols', work.path]
includes.each { cmd += ['-I', it] }
// aapt 10 predates the 'navigation' resource type: stage the app's res with res/navigation*/ moved to
// res/xml*/ and @navigation/ references rewritten to @xml/; R.navigation is added back to R.java below.
File appRes = new File(base, 'src/main/res')
File stagedRes = new File(work, 'app-res')
stagedRes.deleteDir()
List<String> navNames = []
if (appRes.isDirectory()) {
    appRes.eachDir { d ->
        String name = d.name.startsWith('navigation') ? 'xml' + d.name.substring('navigation'.length()) : d.name
        File outDir = new File(stagedRes, name)
        outDir.mkdirs()
        d.eachFile { f ->
            if (!f.isFile()) return
            File out = new File(outDir, f.name)
            if (out.exists()) throw new IllegalStateException("[android] ${d.name}/${f.name} clashes with xml/${f.name}")
            if (d.name.startsWith('navigation')) navNames << f.name.replaceFirst(/\.xml$/, '')
            if (f.name.endsWith('.xml')) out.setText(f.getText('UTF-8').replace('@navigation/', '@xml/'), 'UTF-8')
            else out.bytes = f.bytes
        }
    }
    if (stagedRes.isDirectory()) cmd += ['-S', stagedRes.path]
}
orderedLibs.each { lib -> File r = new File(lib.dir, 'res'); if (!lib.noRes && r.isDirectory() && r.list().length > 0) cmd += ['-S', r.path] }
// aapt 10 cannot resolve a forward @id/x whose @+id/x comes later: declare every @+id up front
Set<String> ids = new TreeSet<>()
List<File> resDirs = []
for (int i = 0; i < cmd.size() - 1; i++) if (cmd[i] == '-S') resDirs << new File(cmd[i + 1])
resDirs.each { rd ->
    rd.eachDir { d ->
        if (d.name.startsWith('values')) return
        d.eachFileMatch(~/.*\.xml/) { f -> (f.getText('UTF-8') =~ /@\+id\/([A-Za-z0-9_.]+)/).each { m, n -> ids << n } }
    }
}
File idsRes = new File(work, 'ids-res/values')
idsRes.mkdirs()
new File(idsRes, 'ids.xml').setText('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' +
        ids.collect { "    <item type=\"id\" name=\"$it\"/>\n" }.join('') + '</resources>\n', 'UTF-8')
cmd += ['-S', idsRes.parentFile.path]
// assets: the app's src/main/assets over the libraries' assets/, in one staged directory
File stagedAssets = new File(work, 'assets')
stagedAssets.deleteDir()
([new File(base, 'src/main/assets')] + orderedLibs.collect { new File(it.dir, 'assets') }).each { File src ->
    if (!src.isDirectory()) return
    src.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        File out = new File(stagedAssets, src.toPath().relativize(f.toPath()).toString())
        if (!out.exists()) { out.parentFile.mkdirs(); out.bytes = f.bytes }
    }
}
if (stagedAssets.isDirectory()) cmd += ['-A', stagedAssets.path]
if (props['android.aaptExtraArgs']) cmd += parseList(props['android.aaptExtraArgs'])
phase('stage res')
String aaptOut = run(cmd, base)
phase('aapt')
aaptOut.readLines().findAll { it.contains('rror') }.each { log.warn('[android] aapt: ' + it) }
// ---------------------------------------------------------------- R classes
// app R: every symbol of the resource table; library R: the symbols listed in the library's own R.txt
// (which AGP writes with its dependencies' symbols), with the app's ids -- as AGP does.
Map<String, Map<String, String>> table = new LinkedHashMap<>()   // type -> name -> "int x=..." java line
if (rTxt.isFile()) rTxt.eachLine('UTF-8') { line ->   // no R.txt when there is no resource at all
    def m = (line =~ /^(int|int\[\]) (\w+) (\w+) (.*)$/)
    if (!m.matches()) return
    String jt = m.group(1), type = m.group(2), name = m.group(3), val = m.group(4).trim()
    table.computeIfAbsent(type) { new LinkedHashMap<>() }[name] = "public static final ${jt} ${name} = ${val};"
}
// the app's res/navigation was compiled as res/xml: give R.navigation the same ids
navNames.unique().each { n -> def x = table['xml']?.get(n); if (x) table.computeIfAbsent('navigation') { new LinkedHashMap<>() }[n] = x }
def inSources = { String pkg, String cls ->   // a class the sources already have is not generated again
    ['src/main/java', 'src/main/kotlin'].any { new File(base, "$it/${pkg.replace('.', '/')}/${cls}.java").exists() || new File(base, "$it/${pkg.replace('.', '/')}/${cls}.kt").exists() }
}
def writeR = { String pkg, Map<String, Set<String>> only ->
    if (inSources(pkg, 'R')) { log.warn("[android] ${pkg}.R is in the sources; not generated (remove it to use the real ids)"); return 0 }
    File f = new File(genR, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    int missing = 0
    f.withWriter('UTF-8') { w ->
        w << "/* generated by build-support/android.groovy from aapt's R.txt */\npackage ${pkg};\n\npublic final class R {\n    private R() {}\n"
        table.each { type, entries ->
            Set<String> wanted = only == null ? null : only[type]
            if (only != null && wanted == null) return
            w << "    public static final class ${type} {\n        private ${type}() {}\n"
            entries.each { name, decl -> if (wanted == null || wanted.contains(name)) w << "        ${decl}\n" }
            w << '    }\n'
            if (wanted != null) missing += wanted.count { !entries.containsKey(it) }
        }
        w << '}\n'
    }
    missing
}
writeR(rPkg, null)
Map<String, Map<String, Set<String>>> libSymbols = new LinkedHashMap<>()   // package -> type -> names (null: all)
Set<String> allSymbols = new HashSet<>()
orderedLibs.each { lib ->
    if (!lib.pkg || lib.pkg == rPkg) return
    File libR = new File(lib.dir, 'R.txt')
    if (!libR.isFile()) { allSymbols << lib.pkg; return }       // no R.txt: give the library every symbol
    if (libR.length() == 0) return                              // empty R.txt: no resources, no R class
    def only = libSymbols.computeIfAbsent(lib.pkg) { [:] }     // several AARs may share a package: union
    libR.eachLine('UTF-8') { line -> def x = line.split(' '); if (x.length >= 3) only.computeIfAbsent(x[1]) { new HashSet<>() } << x[2] }
}
(libSymbols.keySet() + allSymbols).each { pkg ->
    int missing = writeR(pkg, allSymbols.contains(pkg) ? null : libSymbols[pkg])
    if (missing > 0 && verbose) info("${pkg}: ${missing} symbols of its R.txt are not in the resource table")
}
// BuildConfig, as AGP generates it for the app (skipped when the sources have one)
if (!inSources(rPkg, 'BuildConfig')) {
    String vc = manifestEl.getAttributeNS(ANDROID, 'versionCode') ?: '1'
    String vn = manifestEl.getAttributeNS(ANDROID, 'versionName') ?: project.version
    File bc = new File(genR, rPkg.replace('.', '/') + '/BuildConfig.java')
    bc.setText("""/* generated by build-support/android.groovy */
package ${rPkg};

public final class BuildConfig {
    public static final boolean DEBUG = ${props['android.debug'] ?: 'true'};
    public static final String APPLICATION_ID = "${appPkg}";
    public static final String BUILD_TYPE = "${props['android.buildType'] ?: 'debug'}";
    public static final int VERSION_CODE = ${vc};
    public static final String VERSION_NAME = "${vn}";
}
""", 'UTF-8')
}
project.addCompileSourceRoot(genR.path)

phase('R + BuildConfig')
// ---------------------------------------------------------------- Robolectric config
File cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${mergedManifest.absolutePath}
android_resource_apk=${resApk.absolutePath}
android_custom_package=${rPkg}
"""
new File(work, 'libraries.txt').text = orderedLibs.collect { "${it.ga} ${it.pkg} ${it.dir}" }.join('\n') + '\n'
new File(work, 'classpath.txt').text = byKey.values().collect { "${it.groupId}:${it.artifactId}:${it.version}:${it.scope} ${it.file}" }.join('\n') + '\n'
info("${nodes.size()} android artifacts (${libs.size()} AARs with resources/classes), aapt ok, ${System.currentTimeMillis() - t0} ms")
