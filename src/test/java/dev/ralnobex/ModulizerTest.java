/*
 * Tests the plug-in's module loading from end to end. A module class M is compiled once at runtime
 * into a shared temp folder, then copied into jars with generated module.yml files under a fresh
 * data folder for each test. Each test boots a new Server and Modulizer through start, with init
 * before onEnable. M records its hooks and commands in the static EVENTS and LOADED lists, and
 * messages logged under "Modulizer" are caught in LOGGED. clear empties all three before each
 * test, so assertions see only that test's calls.
 */
package dev.ralnobex;

import static org.junit.jupiter.api.Assertions.*;

import dev.ralnobex.module.Module;
import dev.ralnobex.module.ModuleManager;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Logger;
import javax.tools.ToolProvider;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plug-in on the stand-in server with module jars built here around one module class. */
public class ModulizerTest {
  /**
   * These lists are public because the compiled M, in package mod, writes to them by fully
   * qualified name; each event reads "<module name> <hook>" or "<module name> <label>[args]".
   */
  public static final List<String> EVENTS = new ArrayList<>();
  public static final List<Module> LOADED = new ArrayList<>();
  static final List<String> LOGGED = new ArrayList<>();
  /**
   * A static field holds this logger, so the filter set on it stays on the instance that the JDK
   * hands out for the name "Modulizer".
   */
  static final Logger LOG = Logger.getLogger("Modulizer");
  @TempDir static Path classes;
  @TempDir Path data;

  @BeforeAll
  static void compileModuleClass() {
    String on = "dev.ralnobex.ModulizerTest.EVENTS.add(getName() + ";
    // onLoad adds the module to LOADED, and onCommand returns true only when arguments are given,
    // so a bare command gets the usage reply.
    String source = "package mod; public class M extends dev.ralnobex.module.Module {"
        + " public void onLoad() { dev.ralnobex.ModulizerTest.LOADED.add(this); " + on + "\" load\"); }"
        + " public void onEnable() { " + on + "\" enable\"); } public void onDisable() { " + on + "\" disable\"); }"
        + " public boolean onCommand(org.bukkit.command.CommandSender s, org.bukkit.command.Command c, String label,"
        + " String[] args) { " + on + "\" \" + label + java.util.Arrays.toString(args)); return args.length > 0; } }";
    Path file = classes.resolve("M.java");
    assertDoesNotThrow(() -> Files.writeString(file, source));
    // M is compiled against the test classpath so that Module and the Bukkit classes resolve. The
    // result code is not read, so a failed compile surfaces only when jar reads mod/M.class.
    ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-cp", System.getProperty("java.class.path"), "-d", classes.toString(), file.toString());
    // ArrayList.add returns true, so the filter passes every record on to the handlers after
    // recording its message.
    LOG.setFilter(record -> LOGGED.add(record.getMessage()));
  }

  @BeforeEach
  void clear() {
    EVENTS.clear();
    LOADED.clear();
    LOGGED.clear();
  }

  /**
   * Writes <data>/<folder>/<name>.jar holding M's class and, unless yml is null, a module.yml; the
   * null case gives the jar without a module.yml.
   */
  Path jar(String folder, String name, String yml) throws Exception {
    Path jar = Files.createDirectories(data.resolve(folder)).resolve(name + ".jar");
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
      out.putNextEntry(new JarEntry("mod/M.class"));
      out.write(Files.readAllBytes(classes.resolve("mod/M.class")));
      if (yml != null) {
        out.putNextEntry(new JarEntry("module.yml"));
        out.write(yml.getBytes());
      }
    }
    return jar;
  }

  /**
   * yml("alpha") declares alphacmd with usage "/<command> <who>" and a list alias alphaalias,
   * alphaping with the scalar alias alphapong, and alphanone with no body.
   */
  static String yml(String name) {
    return "name: " + name + "\nmain: mod.M\nversion: 1\ncommands:\n  " + name + "cmd:\n    usage: /<command> <who>\n"
        + "    aliases: [" + name + "alias]\n  " + name + "ping:\n    aliases: " + name + "pong\n  " + name + "none:\n";
  }

  /** Starts the plug-in as the server does; answers the manager its modules were given. */
  ModuleManager start() throws Exception {
    Server server = new Server();
    Bukkit.setServer(server);
    Modulizer plugin = new Modulizer();
    plugin.init(server, new PluginDescriptionFile(Modulizer.class.getResourceAsStream("/plugin.yml")), data.toFile());
    plugin.onEnable();
    // The manager is reached through the first loaded module, because M's onLoad is the only hook
    // the test sees; the result is null when no jar loaded.
    return LOADED.isEmpty() ? null : LOADED.get(0).getModuleManager();
  }

  static List<String> names(List<Module> modules) {
    // Sorting makes the comparison independent of the order in which modules were loaded.
    return modules.stream().map(Module::getName).sorted().toList();
  }

  @Test
  void startCreatesTheModuleFolderThenLoadsAndEnablesEveryJar() throws Exception {
    // The first start finds no modules folder, so nothing loads and start answers null; the folder
    // it leaves behind is filled for the second start.
    assertNull(start());
    assertTrue(new File(data.toFile(), "modules").isDirectory());
    jar("modules", "a", yml("alpha"));
    jar("modules", "b", yml("beta"));
    ModuleManager manager = start();
    // Order across jars is not fixed, so each pair is compared as a set; both loads still come
    // before either enable.
    assertEquals(Set.of("alpha load", "beta load"), Set.copyOf(EVENTS.subList(0, 2)));
    assertEquals(Set.of("alpha enable", "beta enable"), Set.copyOf(EVENTS.subList(2, 4)));
    assertEquals(List.of("alpha", "beta"), names(manager.getEnabledModules()));
    Module alpha = manager.getEnabledModule("alpha");
    assertTrue(alpha.isJarLoaded());
    assertEquals("alpha", alpha.getDescription().getName());
  }

  @Test
  void jarsWithoutModuleYmlOrMainClassAreSkippedWithAWarning() throws Exception {
    jar("modules", "none", null);
    jar("modules", "gone", yml("gone").replace("mod.M", "mod.Missing"));
    jar("modules", "a", yml("alpha"));
    assertEquals(List.of("alpha"), names(start().getModules()));
    assertTrue(LOGGED.stream().anyMatch(m -> m.startsWith("Could not load module.yml") && m.contains("none.jar")));
    assertTrue(LOGGED.contains("Could not load mod.Missing"));
  }

  @Test
  void disableAndEnableByNameAndAll() throws Exception {
    jar("modules", "a", yml("alpha"));
    jar("modules", "b", yml("beta"));
    ModuleManager manager = start();
    EVENTS.clear();
    manager.disableModule("alpha");
    // The second disable finds alpha already disabled, so it adds no event and only logs "Cannot
    // disable module named: alpha".
    manager.disableModule("alpha");
    manager.enableModule("ghost");
    assertEquals(List.of("alpha disable"), EVENTS);
    assertEquals(List.of("alpha"), names(manager.getDisabledModules()));
    assertTrue(LOGGED.containsAll(List.of("Cannot disable module named: alpha", "Cannot enable module named: ghost")));
    manager.enableModule("alpha");
    assertEquals(List.of("alpha disable", "alpha enable"), EVENTS);
    manager.disableModules();
    assertEquals(List.of("alpha", "beta"), names(manager.getDisabledModules()));
  }

  @Test
  void reloadRunsDisableThenEnableOnAnEnabledModuleOnly() throws Exception {
    jar("modules", "a", yml("alpha"));
    ModuleManager manager = start();
    Module alpha = LOADED.get(0);
    EVENTS.clear();
    manager.reloadModule("alpha");
    assertEquals(List.of("alpha disable", "alpha enable"), EVENTS);
    assertSame(alpha, manager.getEnabledModule("alpha"));
    manager.disableModule(alpha);
    manager.reloadModule(alpha);
    // The third event comes from disableModule; reloading the now disabled module adds nothing.
    assertEquals(List.of("alpha disable", "alpha enable", "alpha disable"), EVENTS);
  }

  @Test
  void loadModuleFromClassTakesItsModuleYmlAndStaysDisabledUntilEnabled() throws Exception {
    jar("modules", "a", yml("alpha"));
    ModuleManager manager = start();
    URL beta = jar("extra", "b", yml("beta")).toUri().toURL();
    // The loader's parent is the system loader, so M's Module is the same class the manager knows;
    // jar b's module.yml names the module beta.
    Class<? extends Module> clazz = new URLClassLoader(new URL[]{beta}).loadClass("mod.M").asSubclass(Module.class);
    manager.loadModuleFromClass("gamma", clazz);
    assertEquals("beta", manager.getDisabledModule("gamma").getDescription().getName());
    manager.enableModules();
    // Indexes 0 and 1 hold alpha's load and enable; gamma gets onLoad only when enableModules
    // runs, just before its enable.
    assertEquals(List.of("gamma load", "gamma enable"), EVENTS.subList(2, 4));
    assertEquals(List.of("alpha", "gamma"), names(manager.getEnabledModules()));
  }

  @Test
  void anotherModuleFolderIsLoadedToo() throws Exception {
    jar("modules", "a", yml("alpha"));
    jar("other", "b", yml("beta"));
    // A second manager on the same plug-in reads only the "other" folder, so it sees beta and not
    // alpha.
    ModuleManager manager = new ModuleManager(start().getEnabledModule("alpha").getPlugin(), "other");
    assertEquals(List.of("beta"), names(manager.getModules()));
    assertEquals(List.of("beta"), names(manager.getEnabledModules()));
  }

  @Test
  void moduleYmlCommandsReachTheModuleWhileItIsEnabled() throws Exception {
    jar("modules", "a", yml("alpha"));
    ModuleManager manager = start();
    List<String> messages = new ArrayList<>();
    EVENTS.clear();
    // Only "alpha:alphacmd" has no args and a usage, so it alone gets a reply; alphapong and
    // alphanone also return false but have an empty usage, so they send nothing.
    for (String line : List.of("alphacmd a b", "alphaalias x", "alpha:alphacmd", "alphapong", "alphanone")) {
      Bukkit.getServer().dispatchCommand(messages::add, line);
    }
    assertEquals(List.of("alpha alphacmd[a, b]", "alpha alphaalias[x]", "alpha alpha:alphacmd[]",
        "alpha alphapong[]", "alpha alphanone[]"), EVENTS);
    assertEquals(List.of("/alpha:alphacmd <who>"), messages);
    manager.disableModule("alpha");
    Bukkit.getServer().dispatchCommand(messages::add, "alphacmd a");
    // Once alpha is disabled, its command no longer reaches onCommand, so the only new event is
    // the disable itself.
    assertEquals(List.of("alpha disable"), EVENTS.subList(5, EVENTS.size()));
    assertEquals("Module alpha is disabled.", messages.get(1));
  }
}
