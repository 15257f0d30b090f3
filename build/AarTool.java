// Build helper, run by maven-antrun-plugin before the Kotlin compile. For every AAR named in args[0]: jetifies it when
// its classes use the old support library and not yet androidx, unzips its classes.jar into target/classes and its res/ into
// target/aar/N/res, and reads its manifest's package. It writes the aapt arguments for them to target/aar/res-args.txt
// (-S folders) and target/aar/packages.txt (packages, colon-separated), which the pom hands to aapt.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class AarTool {
    public static void main(String[] args) throws Exception {
        // args[1] is the build output folder; every file below is written under it.
        File target = new File(args[1]);
        File aarDir = new File(target, "aar");
        File classes = new File(target, "classes");
        StringBuilder resArgs = new StringBuilder();
        // Insertion-ordered: packages come out in AAR order, and a package seen twice is written
        // once.
        Set<String> packages = new LinkedHashSet<>();
        int n = 0;
        // Split on the platform path separator, ':' on Unix and ';' on Windows.
        for (String path : args[0].split(File.pathSeparator)) {
            File aar = new File(path);
            if (usesSupportLibrary(aar)) {
                File jetified = new File(aarDir, "jetified-" + aar.getName());
                // Rewrites the AAR into aar/jetified-<name> with jetifier's default config; that
                // copy replaces the original for the unpacking below.
                Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true,
                        false, false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS())
                        .transform2(Set.of(new FileMapping(aar, jetified)), true, false);
                aar = jetified;
            }
            // Every AAR takes the next index whether or not it has resources, so numbers can be
            // skipped: with three AARs and none in the second, the args read -S target/aar/0/res
            // -S target/aar/2/res.
            String res = "aar/" + n++;
            boolean hasRes = false;
            try (ZipFile zip = new ZipFile(aar)) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    if (entry.getName().equals("classes.jar")) {
                        // Classes from all AARs land in one folder; when two AARs hold the same
                        // class, the later copy wins, because copy replaces existing files.
                        unzip(zip.getInputStream(entry), classes);
                    } else if (entry.getName().startsWith("res/") && !entry.isDirectory()) {
                        // The entry name keeps its res/ prefix, so res/values/values.xml lands at
                        // target/aar/N/res/values/values.xml.
                        copy(zip.getInputStream(entry), new File(new File(target, res), entry.getName()));
                        hasRes = true;
                    } else if (entry.getName().equals("AndroidManifest.xml")) {
                        String manifest = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                        // Only the first package attribute in the raw manifest text is taken; a
                        // manifest without one adds nothing.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                        if (m.find()) packages.add(m.group(1));
                    }
                }
            }
            if (hasRes) resArgs.append(" -S target/").append(res).append("/res");
        }
        // The trim drops the leading space added by the first -S.
        Files.writeString(new File(aarDir, "res-args.txt").toPath(), resArgs.toString().trim());
        Files.writeString(new File(aarDir, "packages.txt").toPath(), String.join(":", packages));
    }

    /**
     * Decompresses every entry of the inner classes.jar and joins them as ISO-8859-1, which maps
     * each byte to one char, so package paths in class constant pools can be searched as text.
     */
    private static boolean usesSupportLibrary(File aar) throws Exception {
        try (ZipFile zip = new ZipFile(aar)) {
            ZipEntry jar = zip.getEntry("classes.jar");
            if (jar == null) return false;
            StringBuilder text = new StringBuilder();
            try (ZipInputStream in = new ZipInputStream(zip.getInputStream(jar))) {
                while (in.getNextEntry() != null) text.append(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
            }
            // An AAR without classes.jar returns false above, so it is never jetified.
            return text.indexOf("android/support/") >= 0 && text.indexOf("androidx/") < 0;
        }
    }

    private static void unzip(InputStream jar, File into) throws Exception {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Directory entries are skipped because copy creates the parent folders of each
                // file.
                if (!e.isDirectory()) copy(in, new File(into, e.getName()));
            }
        }
    }

    private static void copy(InputStream in, File to) throws Exception {
        to.getParentFile().mkdirs();
        // Files.copy reads to the end of the stream without closing it, so unzip can move on to
        // the next entry.
        Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
