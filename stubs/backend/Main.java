// Stand-in for the IDE backend that the plug-in launches: it writes the arguments and the idea.,
// fleet. and ij. properties it was started with to idea.log in idea.log.path, and exits 0.
package com.intellij.idea;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class Main {
  public static void main(String[] args) throws Exception {
    String propertiesFile = System.getenv("FLEET_BACKEND_PROPERTIES");
    if (propertiesFile != null) {
      try (FileReader reader = new FileReader(propertiesFile)) {
        System.getProperties().load(reader);
      }
    }
    List<String> lines = new ArrayList<>();
    lines.add("args: " + String.join(" ", args));
    for (String key : new TreeSet<>(System.getProperties().stringPropertyNames())) {
      if (key.startsWith("idea.") || key.startsWith("fleet.") || key.startsWith("ij.")) {
        lines.add(key + "=" + System.getProperty(key));
      }
    }
    Path logDir = Files.createDirectories(Path.of(System.getProperty("idea.log.path")));
    Files.write(logDir.resolve("idea.log"), lines);
  }
}
