#!/usr/bin/env python3
"""Unpacks the AAR dependencies that Maven copied to target/aars, runs Debian's aapt
over the app's and the libraries' resources, and writes Robolectric's test config."""
import glob, os, re, shutil, subprocess, sys, zipfile

TARGET = sys.argv[1] if len(sys.argv) > 1 else 'target'
AARS = os.path.join(TARGET, 'aars')
EXPLODED = os.path.join(TARGET, 'exploded-aars')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
# R classes of these packages are kept in src/main/java
OWN_R = {'me.dm7.barcodescanner.core', 'me.dm7.barcodescanner.zxing'}


def unzip_jar(jar, into):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith('.class') and not name.startswith('META-INF/'):
                z.extract(name, into)


def main():
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(AARS, '*.aar'))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(EXPLODED, name)
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        classes = os.path.join(TARGET, 'test-libs' if name.startswith('androidx.test') else 'classes')
        for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
            if os.path.exists(jar):
                unzip_jar(jar, classes)
        if name.startswith('androidx.test'):
            continue
        if os.path.isdir(os.path.join(out, 'res')) and os.listdir(os.path.join(out, 'res')):
            res_dirs.append(os.path.join(out, 'res'))
        rtxt = os.path.join(out, 'R.txt')
        with open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8') as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0 and package not in OWN_R:
            packages.append(package)
    gen = os.path.join(TARGET, 'generated-sources', 'r')
    os.makedirs(gen, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', 'src/main/AndroidManifest.xml', '-I', FRAMEWORK, '-S', 'src/main/res']
    for r in res_dirs:
        cmd += ['-S', r]
    if os.path.isdir('src/main/assets'):
        cmd += ['-A', 'src/main/assets']
    cmd += ['-J', gen, '-F', os.path.join(TARGET, 'app.ap_')]
    if packages:
        cmd += ['--extra-packages', ':'.join(sorted(set(packages)))]
    subprocess.run(cmd, check=True)
    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.abspath('src/main/AndroidManifest.xml'))
        f.write('android_resource_apk=%s\n' % os.path.abspath(os.path.join(TARGET, 'app.ap_')))
        f.write('android_custom_package=com.brivovan.android\n')


if __name__ == '__main__':
    main()
