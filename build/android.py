#!/usr/bin/env python3
"""Android steps that Maven has no plugin for, run in generate-sources.

Unpacks each copied AAR's classes (main ones into target/classes, test-only ones into
target/test-classes), makes R for the app and every library package with Debian's aapt, and
writes Robolectric's test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
AAR = os.path.join(TARGET, "aar")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.ralrezo.xiaomoto"
# framework attributes newer than API 29, which aapt 10 can't resolve
NEWER_ATTRS = ["lStar"]


def unpack_classes(aar, out):
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for name in jars:
            with zipfile.ZipFile(z.open(name)) as jar:
                for entry in jar.infolist():
                    if entry.is_dir():
                        continue
                    dest = os.path.join(out, entry.filename)
                    os.makedirs(os.path.dirname(dest), exist_ok=True)
                    data = jar.read(entry)
                    if entry.filename.startswith("META-INF/services/") and os.path.exists(dest):
                        with open(dest, "ab") as f:
                            f.write(b"\n" + data)
                    else:
                        with open(dest, "wb") as f:
                            f.write(data)


def unpack_res(aar, out):
    """Returns the library's package, with its res folder under out (None when it has none)."""
    with zipfile.ZipFile(aar) as z:
        package = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
        names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        if not names:
            return package, None
        res = os.path.join(out, package, "res")
        for n in names:
            dest = os.path.join(out, package, n)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            data = z.read(n)
            if n.endswith(".xml"):
                text = data.decode("utf-8")
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                for attr in NEWER_ATTRS:
                    text = re.sub(r'\s*<attr name="android:%s"\s*/>' % attr, "", text)
                    text = re.sub(r'\s*android:%s="[^"]*"' % attr, "", text)
                data = text.encode("utf-8")
            with open(dest, "wb") as f:
                f.write(data)
        return package, res


def main():
    main_aars = sorted(os.listdir(os.path.join(AAR, "main")))
    test_aars = [a for a in sorted(os.listdir(os.path.join(AAR, "all"))) if a not in main_aars]
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    for a in main_aars:
        unpack_classes(os.path.join(AAR, "main", a), classes)
    for a in test_aars:
        unpack_classes(os.path.join(AAR, "all", a), test_classes)

    lib_res = os.path.join(TARGET, "aar-res")
    shutil.rmtree(lib_res, ignore_errors=True)
    packages, res_dirs = [], []
    for a in main_aars:
        package, res = unpack_res(os.path.join(AAR, "main", a), lib_res)
        packages.append(package)
        if res:
            res_dirs.append(res)

    r_dir = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    apk = os.path.join(TARGET, "resources.ap_")
    manifest = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "--extra-packages", ":".join(sorted(set(packages))), "-I", FRAMEWORK, "-M", manifest,
           "-S", os.path.join(BASE, "src", "main", "res")]
    for r in res_dirs:
        cmd += ["-S", r]
    cmd += ["-A", os.path.join(BASE, "src", "main", "assets"), "-J", r_dir, "-F", apk]
    subprocess.run(cmd, check=True)

    config = os.path.join(test_classes, "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, apk, PACKAGE))


if __name__ == "__main__":
    sys.exit(main())
