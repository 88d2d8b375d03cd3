#!/usr/bin/env python3
"""Run by Maven in `initialize`, after copy-dependencies put the AARs in target/aar/<scope>/.
Puts each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs: target/test-classes),
rewrites the AARs' res for Debian's aapt and its API 29 framework, makes R.java and the resource APK,
and writes Robolectric's test_config.properties. Skips whatever is already up to date."""
import glob, hashlib, os, re, shutil, subprocess, zipfile

BASE = os.path.abspath(os.path.join(os.path.dirname(__file__), '..'))
T = os.path.join(BASE, 'target')
FW = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(BASE, 'src/main/AndroidManifest.xml')
MERGED = os.path.join(T, 'AndroidManifest.xml')
APK = os.path.join(T, 'resources.ap_')
CONFIG = os.path.join(T, 'test-classes/com/android/tools/test_config.properties')
X = os.path.join(T, 'aar-x')

aars = sorted(glob.glob(os.path.join(T, 'aar/*/*.aar')))
test_only = {a for a in aars if os.path.basename(os.path.dirname(a)) == 'test'}
unpacked = [os.path.join(X, os.path.basename(a)[:-4]) for a in aars]


def up_to_date(name, inputs, outputs):
    key = hashlib.md5(repr([(p, os.path.getmtime(p), os.path.getsize(p)) for p in inputs]).encode()).hexdigest()
    stamp = os.path.join(T, name + '.stamp')
    if all(map(os.path.exists, outputs)) and os.path.exists(stamp) and open(stamp).read() == key:
        return True, None
    return False, lambda: open(stamp, 'w').write(key)


def fix_res(res, attrs):
    """aapt v1 wants <item type="id">; drop uses of framework attrs that API 29 lacks (android:lStar)."""
    keep = lambda m: m.group(0) if m.group(1) in attrs else ''
    for path in glob.glob(os.path.join(res, '*/*.xml')):
        s = open(path, encoding='utf-8').read()
        t = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', s)
        t = re.sub(r'\s*<(?:item|attr) name="android:(\w+)"[^>]*?(?:/>|>[^<]*</(?:item|attr)>)', keep, t)
        t = re.sub(r'\s+android:(\w+)="[^"]*"', keep, t)
        if t != s:
            open(path, 'w', encoding='utf-8').write(t)


def unpack():
    fresh, done = up_to_date('aar', aars + [__file__], [X, os.path.join(T, 'classes'), os.path.join(T, 'test-classes')])
    if fresh:
        return
    dump = subprocess.run(['aapt', 'dump', 'resources', FW], capture_output=True, text=True, check=True).stdout
    attrs = set(re.findall(r'android:attr/(\w+):', dump))
    shutil.rmtree(X, ignore_errors=True)
    for aar, d in zip(aars, unpacked):
        with zipfile.ZipFile(aar) as z:
            z.extractall(d)
        dest = os.path.join(T, 'test-classes' if aar in test_only else 'classes')
        for jar in glob.glob(os.path.join(d, 'classes.jar')) + glob.glob(os.path.join(d, 'libs/*.jar')):
            with zipfile.ZipFile(jar) as z:
                z.extractall(dest, [n for n in z.namelist() if not n.startswith('META-INF/MANIFEST')])
        if os.path.isdir(os.path.join(d, 'res')):
            fix_res(os.path.join(d, 'res'), attrs)
    done()
    print(f'prepare-android: unpacked {len(aars)} AARs')


def package():
    app_res = [p for p in glob.glob(os.path.join(BASE, 'src/main/res/**'), recursive=True) if os.path.isfile(p)]
    fresh, done = up_to_date('aapt', [MANIFEST, __file__, os.path.join(T, 'aar.stamp')] + sorted(app_res), [APK, CONFIG])
    if fresh:
        return
    # the app's manifest plus the test-only AARs' activities (ui-test-manifest's ComponentActivity): Robolectric
    # resolves activities from the manifest that aapt compiles into the resource APK
    acts = []
    for aar, d in zip(aars, unpacked):
        if aar in test_only:
            s = open(os.path.join(d, 'AndroidManifest.xml'), encoding='utf-8').read()
            acts += re.findall(r'<activity\b[^>]*?/>|<activity\b.*?</activity>', s, re.S)
    m = open(MANIFEST, encoding='utf-8').read()
    open(MERGED, 'w', encoding='utf-8').write(m.replace('</application>', ''.join(a + '\n' for a in acts) + '</application>'))
    pkgs = []
    for d in unpacked:
        r_txt = os.path.join(d, 'R.txt')
        if os.path.exists(r_txt) and os.path.getsize(r_txt):
            p = re.search(r'package="([^"]+)"', open(os.path.join(d, 'AndroidManifest.xml'), encoding='utf-8').read()).group(1)
            if p not in pkgs and p != 'com.drarovio.tv':
                pkgs.append(p)
    r_dir = os.path.join(T, 'generated-sources/r')
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MERGED, '-S', os.path.join(BASE, 'src/main/res')]
    for d in unpacked:
        if os.path.isdir(os.path.join(d, 'res')):
            cmd += ['-S', os.path.join(d, 'res')]
    cmd += ['-I', FW, '-J', r_dir, '-F', APK, '--extra-packages', ':'.join(pkgs)]
    subprocess.run(cmd, check=True)
    os.makedirs(os.path.dirname(CONFIG), exist_ok=True)
    open(CONFIG, 'w').write(f'android_merged_manifest={MERGED}\nandroid_resource_apk={APK}\n'
                            'android_custom_package=com.drarovio.tv\n')
    done()
    print(f'prepare-android: R for {len(pkgs)} packages, {APK}')


unpack()
package()
