#!/usr/bin/env python3
"""Android part of the Maven build, run in generate-sources (see pom.xml).

1. Unzips every AAR that Maven resolved (target/aars.txt) and puts its classes on the class path
   (target/classes).
2. Compiles src/main/res with Debian's aapt v1 against the API 29 framework into target/res.apk.
   The committed R.java stays the app's R: a public.xml made from it pins each shipped resource to
   the id R.java gives it. Library resources are filtered first to what aapt v1 understands.
3. Writes the libraries' R classes from the same resource table, and the file that tells
   Robolectric where the manifest and the resources are.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_RES = os.path.join(ROOT, "src/main/res")
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
R_JAVA = os.path.join(ROOT, "src/main/java/com/renrivio/app/R.java")
BUILD = os.path.join(TARGET, "android")
GEN = os.path.join(TARGET, "generated-sources/r")


def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True,
                         text=True, check=True).stdout
    return set(re.findall(r"spec resource 0x[0-9a-f]+ android:attr/(\w+)", out))


def filter_res(src, dst, known):
    """Copies a library's res folder, leaving out what aapt v1 and API 29 lack."""
    def unknown(match):
        return match.group(1) not in known
    for folder in os.listdir(src):
        version = re.search(r"-v(\d+)", folder)
        if version and int(version.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            path, out = os.path.join(src, folder, name), os.path.join(dst, folder, name)
            if not name.endswith(".xml"):
                shutil.copyfile(path, out)
                continue
            text = open(path, encoding="utf-8").read()
            text = re.sub(r"<id name=", '<item type="id" name=', text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                          r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
            text = re.sub(r'(<attr name="android:\w+")\s+format="[^"]*"', r"\1", text)
            text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:)', r"<attr \1", text)
            text = text.replace('"@id/', '"@+id/')
            text = re.sub(r'\s+android:(\w+)="[^"]*"',
                          lambda m: "" if unknown(m) else m.group(0), text)
            text = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>',
                          lambda m: "" if unknown(m) else m.group(0), text)
            text = re.sub(r'<attr name="android:(\w+)"\s*/>',
                          lambda m: "" if unknown(m) else m.group(0), text)
            open(out, "w", encoding="utf-8").write(text)


def shipped(res):
    """(type, name) of every resource the app's res folder holds."""
    found = set()
    for folder in os.listdir(res):
        kind = folder.split("-")[0]
        for name in os.listdir(os.path.join(res, folder)):
            if kind != "values":
                found.add((kind, name.split(".")[0]))
                continue
            text = open(os.path.join(res, folder, name), encoding="utf-8").read()
            for tag, attrs in re.findall(r"<(\w+)((?:\s+[\w:]+=\"[^\"]*\")*)\s*/?>", text):
                named = re.search(r'\bname="([^"]+)"', attrs)
                typed = re.search(r'\btype="([^"]+)"', attrs)
                if named and tag in ("string", "color", "dimen", "style", "item", "array",
                                     "string-array", "integer", "bool"):
                    kind_of = typed.group(1) if tag == "item" and typed else tag
                    kind_of = "array" if kind_of == "string-array" else kind_of
                    found.add((kind_of, named.group(1)))
    return found


def public_xml(dst):
    """Pins the shipped resources to R.java's ids; declares every id first, as aapt v1 needs."""
    have = shipped(APP_RES)
    publics, ids, kind = [], [], None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r"\s*public static int (\w+) = (\d+);", line)
        if not m:
            continue
        name = m.group(1).replace("_", ".") if kind == "style" else m.group(1)
        if kind == "id":
            ids.append('  <item type="id" name="%s"/>' % name)
        elif (kind, name) not in have:
            continue
        publics.append('  <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, int(m.group(2))))
    os.makedirs(os.path.join(dst, "values"), exist_ok=True)
    with open(os.path.join(dst, "values/public.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n%s\n%s\n</resources>\n" % ("\n".join(ids), "\n".join(publics)))


def main():
    shutil.rmtree(BUILD, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    classes = os.path.join(TARGET, "classes")
    os.makedirs(classes, exist_ok=True)
    known = framework_attrs()
    aars = [p for p in open(os.path.join(TARGET, "aars.txt")).read().strip().split(os.pathsep) if p]
    library_res, packages = [], []
    for aar in aars:
        dest = os.path.join(BUILD, "aars", os.path.basename(aar)[:-4])
        zipfile.ZipFile(aar).extractall(dest)
        jars = [os.path.join(dest, "classes.jar")]
        libs = os.path.join(dest, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
        manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        r_txt = os.path.join(dest, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            packages.append(package)
        if os.path.isdir(os.path.join(dest, "res")):
            filtered = os.path.join(BUILD, "res", package)
            filter_res(os.path.join(dest, "res"), filtered, known)
            if os.path.isdir(filtered):
                library_res.append(filtered)

    public = os.path.join(BUILD, "public")
    public_xml(public)
    # API 29's framework lacks the "health" service type: aapt gets a copy without it, while
    # Robolectric reads the manifest itself.
    manifest = os.path.join(BUILD, "AndroidManifest.xml")
    text = open(MANIFEST, encoding="utf-8").read()
    open(manifest, "w", encoding="utf-8").write(
        re.sub(r'\s+android:foregroundServiceType="health"', "", text))
    raw = os.path.join(BUILD, "r")
    os.makedirs(raw)
    full = packages[0]
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "-M", manifest, "-I", FRAMEWORK, "-S", APP_RES, "-S", public]
    for res in library_res:
        cmd += ["-S", res]
    cmd += ["--custom-package", full, "-J", raw, "-F", os.path.join(TARGET, "res.apk")]
    subprocess.run(cmd, check=True)

    # One full R for the first library; every other library's R inherits its fields.
    source = open(os.path.join(raw, *full.split("."), "R.java"), encoding="utf-8").read()
    source = source.replace("public static final class", "public static class")
    kinds = re.findall(r"public static class (\w+)", source)
    for package in packages:
        folder = os.path.join(GEN, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        body = source if package == full else "package %s;\n\npublic final class R {\n%s}\n" % (
            package, "".join("    public static class %s extends %s.R.%s {}\n" % (k, full, k)
                             for k in kinds))
        open(os.path.join(folder, "R.java"), "w", encoding="utf-8").write(body)

    config = os.path.join(TARGET, "test-classes/com/android/tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (MANIFEST, os.path.join(TARGET, "res.apk"), "com.renrivio.app"))


if __name__ == "__main__":
    try:
        main()
    except subprocess.CalledProcessError as error:
        sys.exit("aapt failed: %s" % error)
