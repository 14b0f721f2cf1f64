// Stand-in for the Linphone SDK.
package org.linphone.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class Factory {
    /**
     * Builds a new Factory on every call, unlike the SDK, where instance() returns the same one
     * each time.
     */
    public static Factory instance() {
        return new Factory();
    }

    public Core createCore(String configPath, String factoryConfigPath, Object context) {
        Map<String, Map<String, String>> config = new HashMap<>();
        for (String path : new String[]{configPath, factoryConfigPath}) { // the factory file's keys win
            Map<String, String> section = new HashMap<>();
            try {
                for (String line : Files.readAllLines(Path.of(path))) {
                    String[] pair = line.trim().split("\\s*=\\s*", 2);
                    if (line.startsWith("[")) {
                        section = config.computeIfAbsent(line.substring(1, line.indexOf(']')), k -> new HashMap<>());
                    } else if (pair.length == 2) {
                        section.put(pair[0], pair[1]);
                    }
                }
            } catch (IOException e) {
                // no such file
            }
        }
        return new Core(config);
    }
}
