// Build step (run by the pom): rewrites the support-library references of the AARs given to AndroidX, as
// Android's own build does with Jetifier, so that the libraries built on the support library (Material
// Dialogs, PermissionHelper) run beside AndroidX and share its resources.
// Usage: java -cp <jetifier-processor and its dependencies> tools/Jetify.java OUT_DIR AAR...
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) {
        Set<FileMapping> files = new HashSet<>();
        for (int i = 1; i < args.length; i++) {
            File aar = new File(args[i]);
            files.add(new FileMapping(aar, new File(args[0], aar.getName())));
        }
        Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null).transform2(files, true, false);
    }
}
