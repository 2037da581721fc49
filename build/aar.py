# Puts the AARs that dependency:copy-dependencies left in target/aar on the class path
# (target/classes) and makes R classes and a resource apk for Robolectric with Debian's aapt.
import glob, os, re, shutil, subprocess, sys, zipfile

target = sys.argv[1]
main = os.path.join(target, "..", "src", "main")
out, gen = os.path.join(target, "aar-res"), os.path.join(target, "generated-sources", "r")
shutil.rmtree(out, ignore_errors=True)
os.makedirs(gen, exist_ok=True)

aars = []
for path in sorted(glob.glob(os.path.join(target, "aar", "*.aar"))):
    with zipfile.ZipFile(path) as aar:
        package = re.search(r'package="([^"]+)"', aar.read("AndroidManifest.xml").decode()).group(1)
        for name in aar.namelist():
            if name == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", name):
                with zipfile.ZipFile(aar.open(name)) as jar:
                    jar.extractall(os.path.join(target, "classes"),
                                   [n for n in jar.namelist() if not n.startswith("META-INF")])
        res = [n for n in aar.namelist() if n.startswith("res/") and not n.endswith("/")]
        aars.append((not package.startswith("android."), path, package, res))
# The support library's abc_* layouts share names with androidx's: the first -S wins.
aars.sort(key=lambda a: a[0])

styled, dirs = set(), []
for _, path, package, res in aars:
    if not res:
        continue
    with zipfile.ZipFile(path) as aar:
        root = os.path.join(out, os.path.basename(path))
        aar.extractall(root, res)
    seen = set()
    for values in glob.glob(os.path.join(root, "res", "values*", "*.xml")):
        with open(values, encoding="utf-8") as f:
            text = f.read()
        text = re.sub(r"<id name=", '<item type="id" name=', text)

        # An enum or flag attr that both families define is kept as the first one defined it.
        def attr(m):
            if "<enum" not in m.group(0) and "<flag" not in m.group(0):
                return m.group(0)
            seen.add(m.group(1))
            return '<attr name="%s"/>' % m.group(1) if m.group(1) in styled else m.group(0)
        text = re.sub(r'<attr\b[^>]*?name="([^"]+)"[^>]*(?<!/)>.*?</attr>', attr, text, flags=re.S)
        with open(values, "w", encoding="utf-8") as f:
            f.write(text)
    styled |= seen
    dirs += ["-S", os.path.join(root, "res")]

packages = ":".join(sorted({a[2] for a in aars}))
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(main, "AndroidManifest.xml"),
                "-S", os.path.join(main, "res")] + dirs + [
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-J", gen,
                "--extra-packages", packages, "-F", os.path.join(target, "resources.ap_")], check=True)
