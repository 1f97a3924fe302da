/*
 * Swing desktop window that reads a running game client through ClientBridge, shows the player's
 * position, party and minimap, and passes the user's choices to an Automation object that trains,
 * recovers and travels. The bridge reports frames and errors from its own threads, and those
 * callbacks are moved onto the event thread, where update refreshes the labels, party table, map
 * picker and canvas. Every control change goes through applySettings into the Automation and
 * Progression settings, and persist then writes settings.properties. load reverses that, with the
 * loading flag keeping listeners from saving half-applied state. Choosing a disc image indexes it
 * and, when the bridge is not yet ready for automatic play, runs an external atlas-builder process
 * whose output the bridge loads.
 */
package dw3;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Main window and controller. Its fields are read and written on the event thread: bridge and log
 * callbacks are wrapped in invokeLater, and the Swing timer and SwingWorker done methods already
 * run there.
 */
public final class Companion extends JFrame {
  private static final Color BG = new Color(20, 22, 34);
  private static final Color PANEL = new Color(29, 32, 47);
  private static final Color ACCENT = new Color(151, 115, 245);
  private static final Color TEXT = new Color(232, 233, 242);
  private static final Color MUTED = new Color(160, 166, 191);
  /**
   * Lower-case hex SHA-256 digests of app/client.jar that verifyClient accepts. Any other build
   * leaves supported false, which disables bridge controls and the training and travel buttons.
   */
  private static final Set<String> SUPPORTED = Set.of(
      "d6fa71a37b469995fc33e983a038dc600bfa1497b9705ab9d08cb3fcb12c3b96",
      "71cf88a38eed021411e7876069fea6181656e99b62829ad80a85b31f1039c890");

  /**
   * Working directory for settings.properties, session.log and the default atlas output. It can be
   * overridden with the dw3.companion.home system property, and the relative default is resolved
   * against the process working directory.
   */
  private final Path home =
      Path.of(System.getProperty("dw3.companion.home", "companion-data")).toAbsolutePath();
  /**
   * Root of the game client install. verifyClient hashes app/client.jar below it, and GameLauncher
   * is given it to open the game.
   */
  private final Path root = Path.of(System.getProperty("dw3.client.root", ".")).toAbsolutePath();
  private final GameLauncher gameLauncher = new GameLauncher(root);
  private final JButton launchGame = new JButton("Launch Game");
  /**
   * Either supplied by main's background worker or built by the constructor when the public
   * no-argument constructor is used.
   */
  private final ClientBridge bridge;
  private final Automation automation;
  /**
   * Status labels that update, refreshMarkers, loadRom and the timer overwrite. The initial texts
   * are only shown until the first frame or disc load.
   */
  private final JLabel connection = new JLabel("Waiting for the game…"), state = new JLabel("Stopped"),
      location = new JLabel("Enter the world to show its map"),
      trainingLabel = new JLabel("Not set — Start uses your current position"),
      healerLabel = new JLabel("Not set"), romLabel = new JLabel("Choose your own DW3 BIN / CUE / ISO"),
      selectedLabel = new JLabel("Click a walkable point on the map");
  private final JTextArea journal = new JTextArea(), romFiles = new JTextArea();
  /**
   * Read-only party table, cleared and refilled from scratch on every frame in update.
   */
  private final DefaultTableModel partyModel = new DefaultTableModel(
      new Object[] {"Partner", "Level", "HP %", "DS %"}, 0) {
    public boolean isCellEditable(int row, int column) {
      return false;
    }
  };
  private final JCheckBox rotateTeam = new JCheckBox("Train the lowest-level partner", true),
      advanceAreas = new JCheckBox("Choose training area by team level", true),
      followQuests = new JCheckBox("Follow the current main quest", false),
      useItems = new JCheckBox("Use taught recovery steps", false),
      restoreDs = new JCheckBox("Also restore DS", true),
      resume = new JCheckBox("Resume training after recovery", true),
      innTravel = new JCheckBox("Return to inn when all partners need recovery", false),
      autoDigivolve = new JCheckBox("Digivolve when needed in battle", true),
      wholeMap = new JCheckBox("Roam the whole training map", true);
  private final JSpinner questLevel = number(6, 1, 100);
  private final JLabel questProgress = new JLabel("Reading the visible quest tracker…"),
      teamProgress = new JLabel("Team levels are read when training starts"),
      trainingPlan = new JLabel("Training plan follows team level and confirmed encounter results");
  /**
   * Only the minimum-level column can be edited. Declaring it Integer makes JTable use a numeric
   * editor, and applySettings still re-parses and clamps each cell.
   */
  private final DefaultTableModel zoneModel = new DefaultTableModel(
      new Object[] {"Training area", "Minimum level"}, 0) {
    public boolean isCellEditable(int row, int column) {
      return column == 1;
    }

    public Class<?> getColumnClass(int column) {
      return column == 1 ? Integer.class : String.class;
    }
  };
  /**
   * Each spinner steps by 5 within the range given to number. For example, healBelow starts at 20
   * and can run from 5 to 90.
   */
  private final JSpinner healBelow = number(20, 5, 90), recoverTo = number(90, 10, 100),
      radius = number(360, 30, 800), dsBelow = number(20, 0, 90), dsTo = number(70, 10, 100),
      minutes = number(60, 0, 1440);
  private final JButton teach = new JButton("Teach healing steps"),
      finishTeaching = new JButton("Finish teaching"), train = new JButton("Start auto leveling"),
      heal = new JButton("Heal now"), travel = new JButton("Travel to selected spot"),
      stop = new JButton("■  Stop  ·  F8");
  private final JComboBox<MapChoice> mapPicker = new JComboBox<>(), trainingArea = new JComboBox<>();
  private final DefaultListModel<Automation.Place> places = new DefaultListModel<>();
  private final JList<Automation.Place> placeList = new JList<>(places);
  /**
   * Latest frame seen for each stage id. Insertion order matches the order in which mapPicker
   * gained its items.
   */
  private final Map<String, ClientBridge.Frame> maps = new LinkedHashMap<>();
  private final MapCanvas map = new MapCanvas();
  private DiscIndex.Index disc;
  private Path romPath;
  /**
   * Most recent frame from the bridge. It stays null until the first one arrives, and the
   * position-based buttons do nothing while it is null.
   */
  private ClientBridge.Frame current;
  /**
   * Walkable point last chosen on the canvas in select mode, used by "Save selected map point" and
   * "Travel to map point".
   */
  private Automation.Place clicked;
  /**
   * loading suppresses listener-driven saves while a profile is applied, autoStarted limits the
   * autostart in update to once, and populatingAreas stops the trainingArea listener from reacting
   * while populateTrainingAreas refills it.
   */
  private boolean supported, loading, autoStarted, populatingAreas;
  /**
   * Stage id the training-area combo should select. It is set by the combo listener and by load,
   * and populateTrainingAreas prefers it over the combo's current item.
   */
  private String selectedTrainingStage = "";
  /**
   * lastSeen is the nanoTime of the latest frame and drives the connected test. lastSave is the
   * nanoTime of the last timer-driven save.
   */
  private long lastSeen, lastSave;
  private final Properties preferences = new Properties();

  /**
   * Passes null so the private constructor creates its own bridge, with callbacks that go straight
   * to this instance.
   */
  public Companion() {
    this(null);
  }

  /**
   * Setup order matters. The home directory must exist before any save or log write, the UI must
   * be built before load writes into its components, and system-property overrides come after load
   * so they win over the saved profile. applySettings then pushes the final values into
   * Automation.
   */
  private Companion(ClientBridge loadedBridge) {
    super("DW3 Companion");
    try {
      Files.createDirectories(home);
    } catch (IOException exception) {
      // A failure here aborts construction, so no window is created when the working directory
      // cannot be made.
      throw new UncheckedIOException(exception);
    }
    // Bridge callbacks are re-posted with invokeLater because update and automationError touch
    // Swing components.
    bridge = loadedBridge == null ? new ClientBridge(frame -> SwingUtilities.invokeLater(() -> update(frame)),
        message -> SwingUtilities.invokeLater(() -> automationError(message))) : loadedBridge;
    automation = new Automation(bridge, text -> SwingUtilities.invokeLater(() -> state.setText(text)), this::log);
    // A second stop route that goes through the bridge, separate from the F8 key binding installed
    // in build, which only fires while this window has focus.
    bridge.onEmergency(() -> automation.stop("Stopped with F8"));
    supported = verifyClient();
    bridge.enableControls(supported);
    // The default close action is turned off so the listener below can stop automation, save and
    // close the bridge, in that order, before exiting.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent event) {
        automation.stop("Stopped");
        save(home.resolve("settings.properties"));
        bridge.close();
        dispose();
        System.exit(0);
      }
    });
    setMinimumSize(new Dimension(900, 660));
    setSize(1040, 780);
    setLocationByPlatform(true);
    build();
    load(home.resolve("settings.properties"), false);
    String configuredMinutes = System.getProperty("dw3.minutes", "");
    // A non-numeric value throws here and aborts construction. Numeric values are clamped to the
    // spinner's 0 to 1440 range, so 2000 becomes 1440.
    if (!configuredMinutes.isBlank())
      minutes.setValue(Math.max(0, Math.min(1440, Integer.parseInt(configuredMinutes))));
    // Integer.getInteger falls back to 20 when the property is present but not a number. An
    // in-range number replaces the value loaded from the profile.
    if (System.getProperty("dw3.heal") != null)
      healBelow.setValue(Integer.getInteger("dw3.heal", 20));
    if (System.getProperty("dw3.dsBelow") != null)
      dsBelow.setValue(Integer.getInteger("dw3.dsBelow", 20));
    // Boolean.getBoolean is true only for the text "true" in any case, so any other value unticks
    // the box.
    if (System.getProperty("dw3.restoreDs") != null)
      restoreDs.setSelected(Boolean.getBoolean("dw3.restoreDs"));
    applySettings();
    // The bridge is started only after the UI, the profile and the settings are in place.
    bridge.start();
    // The shutdown hook closes the bridge even when the JVM ends without going through
    // windowClosing. Any exception from close is swallowed.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        bridge.close();
      } catch (Exception ignored) {
      }
    }, "DW3 connection cleanup"));
    // Runs on the event thread every 500 ms. It gates the buttons, watches for a stalled
    // connection, applies the session stop time and saves periodically.
    new Timer(500, event -> {
      // Connected means a frame arrived within the last 3 seconds. With the last frame 3.2 s old,
      // Train, Heal and Travel are all disabled.
      boolean connected = current != null && System.nanoTime() - lastSeen < 3_000_000_000L;
      train.setEnabled(connected && supported && bridge.automaticReady());
      heal.setEnabled(connected && supported && bridge.automaticReady());
      travel.setEnabled(connected && supported && bridge.automaticReady() && placeList.getSelectedValue() != null);
      // While the bridge is teaching or busy healing, the waiting text and the two-minute stop are
      // both skipped.
      if (!connected && !bridge.teaching() && !bridge.healingBusy()) {
        connection.setText(supported ? "Waiting for game world…" : "Client version needs integration update");
        // 120 seconds without a frame while automation is running stops it.
        if (automation.running() && System.nanoTime() - lastSeen > 120_000_000_000L)
          automation.stop("Game unavailable for two minutes — check the game window");
      }
      // This only triggers when the session limit is non-zero and the dw3.stopAt property holds an
      // epoch-millisecond time. Without that property the default Long.MAX_VALUE is never reached.
      if (automation.running() && val(minutes) > 0 && System.currentTimeMillis() >= Long.getLong("dw3.stopAt", Long.MAX_VALUE))
        automation.stop("24-hour session complete");
      // Saves settings at most once every 15 seconds, in addition to the saves that control
      // changes trigger.
      if (System.nanoTime() - lastSave > 15_000_000_000L) {
        lastSave = System.nanoTime();
        save(home.resolve("settings.properties"));
      }
    }).start();
    log(supported ? "Compatible client recognized. Log in through the game window."
        : "This client build is not supported. Controls are disabled.");
  }

  private void automationError(String text) {
    // Stops automation first so no further actions run, then records the reason in the journal and
    // session.log.
    automation.stop("Client integration stopped: " + text);
    log("Client integration error: " + text);
  }

  /**
   * Hashes the whole client.jar and looks the hex digest up in SUPPORTED. A missing or unreadable
   * file, or any other exception, counts as unsupported.
   */
  private boolean verifyClient() {
    try {
      byte[] jar = Files.readAllBytes(root.resolve("app/client.jar"));
      return SUPPORTED.contains(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar)));
    } catch (Exception exception) {
      return false;
    }
  }

  /**
   * The initial value must lie within minimum and maximum, or SpinnerNumberModel rejects it. The
   * step is always 5.
   */
  private static JSpinner number(int value, int minimum, int maximum) {
    return new JSpinner(new SpinnerNumberModel(value, minimum, maximum, 5));
  }

  /**
   * Builds the header, four tabs and footer. The tab builders also register listeners and fill
   * models, and style runs last so it reaches every child already added.
   */
  private void build() {
    JPanel content = new JPanel(new BorderLayout(16, 14));
    content.setBorder(new EmptyBorder(20, 22, 18, 22));
    setContentPane(content);
    JPanel header = new JPanel(new BorderLayout());
    JLabel title = new JLabel("DW3 Companion");
    title.setFont(title.getFont().deriveFont(Font.BOLD, 26f));
    header.add(title, BorderLayout.WEST);
    connection.setForeground(MUTED);
    JPanel headerActions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 0));
    headerActions.add(connection);
    headerActions.add(launchGame);
    launchGame.setToolTipText("Open DW3 Online, or show its existing window");
    launchGame.addActionListener(event -> launchGame());
    header.add(headerActions, BorderLayout.EAST);
    content.add(header, BorderLayout.NORTH);
    JTabbedPane tabs = new JTabbedPane();
    // dashboard calls populateTrainingAreas, which does nothing until an atlas exists.
    // progressionPanel adds one zone row per progression zone, in order, and load and
    // applySettings rely on that row-to-zone index match.
    tabs.addTab("Train & heal", dashboard());
    tabs.addTab("Team & progression", progressionPanel());
    tabs.addTab("Map & routes", routes());
    tabs.addTab("ROM & profiles", setup());
    content.add(tabs, BorderLayout.CENTER);
    JPanel footer = new JPanel(new BorderLayout(10, 6));
    state.setFont(state.getFont().deriveFont(Font.BOLD, 14f));
    footer.add(state, BorderLayout.CENTER);
    stop.setBackground(new Color(0x95394b));
    stop.setForeground(Color.WHITE);
    stop.addActionListener(event -> automation.stop("Stopped"));
    footer.add(stop, BorderLayout.EAST);
    content.add(footer, BorderLayout.SOUTH);
    // This binding only works while the companion window is focused. The bridge's emergency
    // callback is the route used when focus is elsewhere.
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F8"), "stop");
    getRootPane().getActionMap().put("stop", new AbstractAction() {
      public void actionPerformed(ActionEvent event) {
        automation.stop("Stopped with F8");
      }
    });
    style(content);
  }

  /**
   * The button is disabled and relabelled while gameLauncher.open runs on a worker thread. done
   * restores it and logs the returned message, or logs the error and shows a dialog.
   */
  private void launchGame() {
    launchGame.setEnabled(false);
    launchGame.setText("Opening…");
    new SwingWorker<String, Void>() {
      protected String doInBackground() throws Exception {
        return gameLauncher.open();
      }

      protected void done() {
        launchGame.setEnabled(true);
        launchGame.setText("Launch Game");
        try {
          log(get());
        } catch (Exception exception) {
          // get wraps a failure in ExecutionException, so the cause's message is shown when there
          // is one.
          String message = "Could not open the game: "
              + (exception.getCause() == null ? exception : exception.getCause()).getMessage();
          log(message);
          JOptionPane.showMessageDialog(Companion.this, message, "Launch Game", JOptionPane.ERROR_MESSAGE);
        }
      }
    }.execute();
  }

  private JPanel dashboard() {
    JPanel dashboard = new JPanel(new BorderLayout(12, 14));
    dashboard.setBorder(new EmptyBorder(18, 12, 12, 12));
    JPanel controls = new JPanel();
    controls.setLayout(new BoxLayout(controls, BoxLayout.Y_AXIS));
    controls.add(label("AUTO LEVELING", MUTED));
    controls.add(Box.createVerticalStrut(8));
    // Returns at once before a disc is loaded. loadRom's done calls it again once the atlas is
    // ready.
    populateTrainingAreas();
    // A user pick records the stage and unticks automatic area choice before saving. Events raised
    // during load or by populateTrainingAreas' own refill are ignored.
    trainingArea.addActionListener(event -> {
      if (!loading && !populatingAreas) {
        MapChoice choice = (MapChoice) trainingArea.getSelectedItem();
        if (choice != null) {
          selectedTrainingStage = choice.stage();
          advanceAreas.setSelected(false);
          applySettings();
          persist();
        }
      }
    });
    controls.add(row("Training area", trainingArea));
    controls.add(row(wholeMap));
    controls.add(row("Patrol radius", radius, new JLabel("map pixels when whole-map roaming is off")));
    controls.add(row("Session limit", minutes, new JLabel("minutes · 0 = no limit")));
    controls.add(Box.createVerticalStrut(10));
    controls.add(trainingLabel);
    JButton setTraining = new JButton("Set training spot here");
    // Uses the live position as the training spot. It does nothing until a frame has arrived.
    setTraining.addActionListener(event -> {
      if (current != null) {
        automation.training(Automation.Place.here(current));
        refreshMarkers();
        persist();
      }
    });
    controls.add(row(setTraining));
    train.setBackground(ACCENT);
    train.setForeground(Color.WHITE);
    // When an area is chosen and an atlas is loaded, the spot becomes the player's position if
    // already on that stage, otherwise the atlas's training spot for it. Without an atlas, the
    // previously set training spot is kept before starting.
    train.addActionListener(event -> {
      applySettings();
      MapChoice chosen = (MapChoice) trainingArea.getSelectedItem();
      if (chosen != null && bridge.atlas() != null) {
        Automation.Place spot = current != null && current.stage().equals(chosen.stage()) ? Automation.Place.here(current)
            : bridge.atlas().trainingSpot(chosen.stage());
        automation.training(spot);
      }
      automation.startTraining();
    });
    controls.add(row(train));
    controls.add(row(autoDigivolve));
    JButton startHere = new JButton("Train on current map");
    // Enabled once, from supported as it stood when the UI was built. The timer does not revisit
    // it.
    startHere.setEnabled(supported);
    startHere.addActionListener(event -> {
      applySettings();
      automation.startTrainingHere();
    });
    controls.add(row(startHere));
    controls.add(Box.createVerticalStrut(22));
    controls.add(label("RECOVERY", MUTED));
    controls.add(Box.createVerticalStrut(8));
    controls.add(row("Heal below", healBelow, new JLabel("% HP")));
    controls.add(row("Resume at", recoverTo, new JLabel("% HP")));
    controls.add(row(
        restoreDs,
        new JLabel("below"),
        dsBelow,
        new JLabel("%; resume at"),
        dsTo,
        new JLabel("%")));
    controls.add(row(resume));
    controls.add(row(innTravel));
    controls.add(Box.createVerticalStrut(8));
    controls.add(healerLabel);
    JButton saveHealer = new JButton("Save healer here");
    // Saves the player's current position and facing as the healer spot. The log line reminds the
    // user where to stand.
    saveHealer.addActionListener(event -> {
      if (current != null) {
        automation.healer(Automation.Place.here(current));
        refreshMarkers();
        persist();
        log("Healer saved. Stand beside it, facing it, when saving this position.");
      }
    });
    heal.addActionListener(event -> {
      applySettings();
      automation.recoverNow();
    });
    controls.add(row(saveHealer, heal));
    JLabel note = new JLabel("<html>Low partners rotate out while others train.<br>"
        + "Inn travel OFF: fight until defeat, wake up at the inn<br>"
        + "and resume. Heal now requests a paid inn visit.</html>");
    note.setForeground(MUTED);
    controls.add(Box.createVerticalStrut(8));
    controls.add(note);
    dashboard.add(controls, BorderLayout.WEST);

    JPanel readings = new JPanel(new BorderLayout(8, 12));
    readings.add(location, BorderLayout.NORTH);
    JTable partyTable = new JTable(partyModel);
    partyTable.setRowHeight(32);
    partyTable.setFillsViewportHeight(true);
    JScrollPane partyScroll = new JScrollPane(partyTable);
    partyScroll.setPreferredSize(new Dimension(400, 175));
    journal.setEditable(false);
    journal.setLineWrap(true);
    journal.setWrapStyleWord(true);
    journal.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, partyScroll, new JScrollPane(journal));
    split.setResizeWeight(.35);
    split.setBorder(null);
    readings.add(split, BorderLayout.CENTER);
    dashboard.add(readings, BorderLayout.CENTER);
    // Spinner changes made by load are skipped while loading is set. Later changes, including the
    // one applySettings makes to recoverTo, reapply and save.
    for (JSpinner spinner : List.of(healBelow, recoverTo, radius, minutes, dsBelow, dsTo))
      spinner.addChangeListener(event -> {
        if (!loading) {
          applySettings();
          persist();
        }
      });
    // Checkbox action listeners fire on user clicks but not on setSelected, so load can tick these
    // without triggering saves. No loading check is needed here.
    for (JCheckBox box : List.of(useItems, restoreDs, resume, innTravel, autoDigivolve, wholeMap))
      box.addActionListener(event -> {
        applySettings();
        persist();
      });
    return dashboard;
  }

  private JPanel routes() {
    JPanel routes = new JPanel(new BorderLayout(12, 12));
    routes.setBorder(new EmptyBorder(12, 12, 12, 12));
    JPanel mapTools = new JPanel(new BorderLayout(8, 8));
    mapTools.add(mapPicker, BorderLayout.WEST);
    mapTools.add(map.brush, BorderLayout.EAST);
    // Shows the last frame stored for the chosen stage, which may be older than the player's
    // current one when viewing another map.
    mapPicker.addActionListener(event -> {
      MapChoice choice = (MapChoice) mapPicker.getSelectedItem();
      if (choice != null)
        map.showMap(maps.get(choice.stage()));
    });
    routes.add(mapTools, BorderLayout.NORTH);

    JPanel placePanel = new JPanel(new BorderLayout(6, 8));
    placePanel.setPreferredSize(new Dimension(270, 400));
    placeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    placePanel.add(new JScrollPane(placeList), BorderLayout.CENTER);
    JPanel placeButtons = new JPanel();
    placeButtons.setLayout(new BoxLayout(placeButtons, BoxLayout.Y_AXIS));
    JButton saveHere = new JButton("Save current position"), saveMap = new JButton("Save selected map point"),
        rename = new JButton("Rename"), remove = new JButton("Remove");
    // Saving and naming go through addPlace. A null position or map point makes these buttons do
    // nothing.
    saveHere.addActionListener(event -> {
      if (current != null)
        addPlace(Automation.Place.here(current));
    });
    saveMap.addActionListener(event -> {
      if (clicked != null)
        addPlace(clicked);
    });
    // Places are immutable, so a rename replaces the list entry with a copy that keeps stage,
    // coordinates and facing. Cancel or a blank name leaves it unchanged.
    rename.addActionListener(event -> {
      int selected = placeList.getSelectedIndex();
      if (selected < 0)
        return;
      Automation.Place old = places.get(selected);
      String name = JOptionPane.showInputDialog(this, "Spot name", old.label());
      if (name != null && !name.isBlank()) {
        places.set(selected, new Automation.Place(old.stage(), name.strip(), old.x(), old.y(), old.facing()));
        persist();
      }
    });
    // Repaints so the removed spot's dot disappears from the canvas at once.
    remove.addActionListener(event -> {
      int selected = placeList.getSelectedIndex();
      if (selected >= 0) {
        places.remove(selected);
        persist();
        map.repaint();
      }
    });
    travel.addActionListener(event -> {
      Automation.Place selected = placeList.getSelectedValue();
      if (selected != null) {
        applySettings();
        automation.travel(selected);
      }
    });
    JButton setTraining = new JButton("Use selected spot for training");
    setTraining.addActionListener(event -> {
      Automation.Place selected = placeList.getSelectedValue();
      if (selected != null) {
        automation.training(selected);
        refreshMarkers();
        persist();
      }
    });
    JButton travelClicked = new JButton("Travel to map point");
    // Travel to a canvas point only checks supported. It is not gated on automaticReady the way
    // the timer gates the travel button.
    travelClicked.addActionListener(event -> {
      if (clicked != null && supported) {
        applySettings();
        automation.travel(clicked);
      }
    });
    placeButtons.add(saveHere);
    placeButtons.add(Box.createVerticalStrut(6));
    placeButtons.add(saveMap);
    placeButtons.add(Box.createVerticalStrut(6));
    placeButtons.add(row(rename, remove));
    placeButtons.add(Box.createVerticalStrut(12));
    placeButtons.add(travel);
    placeButtons.add(Box.createVerticalStrut(6));
    placeButtons.add(travelClicked);
    placeButtons.add(Box.createVerticalStrut(6));
    placeButtons.add(setTraining);
    placeButtons.add(Box.createVerticalStrut(12));
    JLabel instructions = new JLabel("<html>Routes come from your original disc.<br>Choose a training area, then Start.<br>Inn recovery is automatic.</html>");
    instructions.setForeground(MUTED);
    placeButtons.add(instructions);
    placePanel.add(placeButtons, BorderLayout.SOUTH);
    routes.add(placePanel, BorderLayout.EAST);
    routes.add(map, BorderLayout.CENTER);
    routes.add(selectedLabel, BorderLayout.SOUTH);
    return routes;
  }

  /**
   * Builds the team and area progression tab. Its zone table is filled once from the progression
   * zones, and later edits flow back through applySettings.
   */
  private JPanel progressionPanel() {
    JPanel panel = new JPanel(new BorderLayout(12, 16));
    panel.setBorder(new EmptyBorder(18, 16, 16, 16));
    JPanel controls = new JPanel();
    controls.setLayout(new BoxLayout(controls, BoxLayout.Y_AXIS));
    controls.add(row(rotateTeam));
    controls.add(row(advanceAreas));
    controls.add(row(followQuests));
    controls.add(row("Quest preparation level", questLevel));
    controls.add(Box.createVerticalStrut(10));
    controls.add(teamProgress);
    controls.add(Box.createVerticalStrut(8));
    controls.add(trainingPlan);
    controls.add(Box.createVerticalStrut(8));
    controls.add(questProgress);
    JButton readTeam = new JButton("Read team again"), switchLead = new JButton("Switch lead once");
    readTeam.addActionListener(event -> automation.rescanParty());
    // Automation is stopped before the bridge is asked to switch the lead, so the two don't act on
    // the game at the same time.
    switchLead.addActionListener(event -> {
      automation.stop("Stopped to switch lead");
      bridge.enqueue(bridge::switchLead);
    });
    controls.add(row(readTeam, switchLead));
    JButton clearQuestMemory = new JButton("Reset learned quest preparation");
    // Clears the learned per-quest minimum levels in Progression and saves straight away so they
    // stay cleared after a restart.
    clearQuestMemory.addActionListener(event -> {
      automation.progression().clearQuestMinimums();
      persist();
    });
    controls.add(row(clearQuestMemory));
    controls.add(new JLabel("Weakest partner trains; boss retries wait for preparation level and a recovered full team."));
    panel.add(controls, BorderLayout.NORTH);
    // Rows are added once, in zone order. Row i stands for zones().get(i) in applySettings and
    // load, so zones must not be reordered without rebuilding the table.
    for (Progression.Zone zone : automation.progression().zones())
      zoneModel.addRow(new Object[] {zone.name(), zone.minimum()});
    JTable zoneTable = new JTable(zoneModel);
    zoneTable.setRowHeight(30);
    JScrollPane scroll = new JScrollPane(zoneTable);
    scroll.setBorder(BorderFactory.createTitledBorder("Area progression · edit the minimum level to adjust difficulty"));
    panel.add(scroll, BorderLayout.CENTER);
    panel.add(new JLabel("Quest steps advance only when the game confirms progress. Unhandled objectives return to training."), BorderLayout.SOUTH);
    for (JCheckBox box : List.of(rotateTeam, advanceAreas, followQuests))
      box.addActionListener(event -> {
        applySettings();
        persist();
      });
    questLevel.addChangeListener(event -> {
      if (!loading) {
        applySettings();
        persist();
      }
    });
    // Any cell edit reapplies all settings, which reads every row back into the zones, and saves
    // them.
    zoneModel.addTableModelListener(event -> {
      if (!loading) {
        applySettings();
        persist();
      }
    });
    return panel;
  }

  /**
   * Builds the disc and profile tab: the ROM chooser, help text, profile save and load buttons,
   * and a text area that loadRom fills with the disc outline.
   */
  private JPanel setup() {
    JPanel setup = new JPanel(new BorderLayout(12, 14));
    setup.setBorder(new EmptyBorder(20, 16, 16, 16));
    JPanel left = new JPanel();
    left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
    left.add(label("YOUR PLAYSTATION DISC", MUTED));
    left.add(Box.createVerticalStrut(10));
    left.add(romLabel);
    JButton choose = new JButton("Choose BIN / CUE / ISO…");
    choose.addActionListener(event -> {
      // The chooser opens at the last disc path, or at the working directory when none is loaded
      // yet.
      JFileChooser chooser = new JFileChooser(romPath == null ? home.toFile() : romPath.toFile());
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        loadRom(chooser.getSelectedFile().toPath());
    });
    left.add(row(choose));
    JLabel help = new JLabel("<html>Select your extracted USA Digimon World 3 disc once.<br>"
        + "Maps, paths and inn routes are prepared automatically.<br>"
        + "No route recording is needed.</html>");
    help.setForeground(MUTED);
    left.add(help);
    left.add(Box.createVerticalStrut(20));
    left.add(label("PROFILES", MUTED));
    JButton save = new JButton("Save profile…"), loadButton = new JButton("Load profile…");
    save.addActionListener(event -> {
      JFileChooser chooser = new JFileChooser(home.toFile());
      chooser.setSelectedFile(home.resolve("training-profile.properties").toFile());
      if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
        save(chooser.getSelectedFile().toPath());
    });
    // Automation is stopped before a profile replaces its settings. applySettings then pushes the
    // loaded values, because load itself only sets the components.
    loadButton.addActionListener(event -> {
      JFileChooser chooser = new JFileChooser(home.toFile());
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        automation.stop("Stopped to load profile");
        load(chooser.getSelectedFile().toPath(), true);
        applySettings();
      }
    });
    left.add(row(save, loadButton));
    left.add(new JLabel("Profiles contain settings, saved spots and learned exits. No login credentials."));
    setup.add(left, BorderLayout.NORTH);
    romFiles.setEditable(false);
    romFiles.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    romFiles.setText("No disc loaded. Extract your own 7z/ZIP first, then select its CUE or BIN.");
    setup.add(new JScrollPane(romFiles), BorderLayout.CENTER);
    return setup;
  }

  /**
   * Saves a renamed copy of the position or map point. Cancel or a blank name drops it without
   * saving.
   */
  private void addPlace(Automation.Place place) {
    String name = JOptionPane.showInputDialog(this, "Name this spot", place.label());
    if (name != null && !name.isBlank()) {
      places.addElement(new Automation.Place(place.stage(), name.strip(), place.x(), place.y(), place.facing()));
      persist();
      map.repaint();
    }
  }

  /**
   * Reads every control into new Automation and Progression settings. It runs after each user
   * change and after load, so it has to accept any values the components can hold.
   */
  private void applySettings() {
    int healAt = val(healBelow), resumeAt = val(recoverTo);
    // The resume level must be above the heal level. With heal 50 and resume 40, resume becomes 55
    // and the spinner shows 55. Its change listener runs applySettings again, which passes this
    // check the second time.
    if (resumeAt <= healAt) {
      resumeAt = Math.min(100, healAt + 5);
      recoverTo.setValue(resumeAt);
    }
    // The patrol radius only applies when whole-map roaming is off.
    radius.setEnabled(!wholeMap.isSelected());
    automation.settings(new Automation.Settings(healAt, resumeAt, val(radius), val(minutes), useItems.isSelected(),
        restoreDs.isSelected(), val(dsBelow), val(dsTo), resume.isSelected(), innTravel.isSelected(),
        autoDigivolve.isSelected(), wholeMap.isSelected()));
    automation.progression().settings(new Progression.Settings(rotateTeam.isSelected(),
        advanceAreas.isSelected(), followQuests.isSelected(), val(questLevel)));
    // Copy each edited minimum level back onto its zone, row by row.
    List<Progression.Zone> zones = automation.progression().zones();
    List<Progression.Zone> edited = new ArrayList<>();
    // Walks only rows that have a matching zone. A non-numeric cell keeps the zone's current
    // minimum, and values are clamped to 1 to 100, so 150 becomes 100 and 0 becomes 1.
    for (int row = 0; row < Math.min(zones.size(), zoneModel.getRowCount()); row++) {
      int level;
      try {
        level = Integer.parseInt(zoneModel.getValueAt(row, 1).toString());
      } catch (NumberFormatException ignored) {
        level = zones.get(row).minimum();
      }
      edited.add(new Progression.Zone(zones.get(row).stage(), zones.get(row).name(),
          Math.max(1, Math.min(100, level))));
    }
    // Zones are replaced only when at least one row was read, so an empty table leaves
    // Progression's zones alone.
    if (!edited.isEmpty())
      automation.progression().zones(edited);
  }

  private int val(JSpinner spinner) {
    // Spinner values are Integer for these models, so going through Number avoids a cast failure
    // if a model ever returns another numeric type.
    return ((Number) spinner.getValue()).intValue();
  }

  /**
   * Called on the event thread for every frame the bridge reports. It updates the connection
   * state, readings, party and progress text, map list and canvas, and may run the one-time
   * autostart.
   */
  private void update(ClientBridge.Frame frame) {
    current = frame;
    lastSeen = System.nanoTime();
    connection.setText(supported ? "Reading game window" : "Reading game window · controls disabled for updated client");
    connection.setForeground(new Color(0x79d5ad));
    location.setText(frame.label() + " · " + frame.x() + ", " + frame.y() + (frame.battle() ? " · Battle" : ""));
    partyModel.setRowCount(0);
    // Prefer the roster read by automation; fall back to the frame's party.
    List<ClientBridge.Partner> team = automation.party().partners();
    if (team.isEmpty())
      team = frame.party();
    // The first partner in the frame's party is treated as the lead. The matching row gets a "·
    // lead" suffix, and an empty party list means no row is marked.
    String lead = frame.party().isEmpty() ? "" : frame.party().get(0).name();
    // An unknown level, 0 or below, shows "?". Health is a fraction, so 0.456 shows as 46%. DS is
    // ds × 100 / maxDs, so 37 of 80 gives 46.25, shown as 46%. It shows "?" when maxDs is not
    // positive or ds is negative.
    for (ClientBridge.Partner partner : team)
      partyModel.addRow(new Object[] {partner.name() + (partner.name().equals(lead) ? " · lead" : ""),
          partner.level() > 0 ? partner.level() : "?", Math.round(partner.health() * 100.0) + "%",
          partner.maxDs() > 0 && partner.ds() >= 0 ? Math.round(partner.ds() * 100.0 / partner.maxDs()) + "%" : "?"});
    teamProgress.setText("Team: " + team.stream()
        .map(partner -> partner.name() + " Lv " + partner.level())
        .collect(Collectors.joining(" · ")));
    // The plan text depends on the weakest party level and the current nanoTime, so it is
    // recomputed on every frame while automatic area choice is on.
    trainingPlan.setText(advanceAreas.isSelected()
        ? automation.progression().trainingPlan(automation.party().weakestLevel(), System.nanoTime())
        : "Training plan: selected area · automatic area changes are off");
    // No quest text is shown until the bridge has a snapshot. The stage id is replaced by its
    // atlas name when the atlas knows it.
    QuestJournal.Snapshot quests = bridge.quests().latest();
    if (quests != null) {
      Atlas.Stage stage = bridge.atlas() == null ? null : bridge.atlas().stage(quests.stage());
      questProgress.setText(quests.label() + " → " + (stage == null ? quests.stage() : stage.name())
          + " · preparation Lv "
          + automation.progression().requiredQuestLevel(quests, val(questLevel)));
    }
    // Only the first frame from a stage adds a picker entry. Later frames just replace the stored
    // frame, so the picker never holds duplicates.
    boolean newMap = !maps.containsKey(frame.stage());
    maps.put(frame.stage(), frame);
    if (newMap)
      mapPicker.addItem(new MapChoice(frame.stage(), frame.label()));
    MapChoice selected = (MapChoice) mapPicker.getSelectedItem();
    // The canvas follows the live frame when nothing is shown yet or when the picker is on the
    // player's stage. While the user views another stage, it stays on that stage.
    if (map.frame == null || selected != null && selected.stage().equals(frame.stage()))
      map.showMap(frame);
    refreshMarkers();
    // Optional one-time unattended start, enabled through system properties.
    if (Boolean.getBoolean("dw3.autostart") && !autoStarted && frame.ready()
        && supported && bridge.automaticReady()) {
      autoStarted = true;
      // The button is enabled first because doClick only reaches its listeners on an enabled
      // button, and the timer may not have enabled it yet.
      train.setEnabled(true);
      if (Boolean.getBoolean("dw3.trainingHere")) {
        applySettings();
        automation.startTrainingHere();
      } else {
        train.doClick();
      }
    }
  }

  /**
   * Shows the current training and healer spots, or the default texts when they are unset. It is
   * called after any change to either spot.
   */
  private void refreshMarkers() {
    trainingLabel.setText(automation.training() == null ? "Not set — Start uses your current position"
        : automation.training().toString());
    healerLabel.setText(automation.healer() == null ? "Automatic · nearest reachable inn" : automation.healer().toString());
  }


  /**
   * Combo item pairing a stage id with its display name. toString returns only the name because
   * JComboBox renders items that way.
   */
  private record MapChoice(String stage, String label) {
    public String toString() {
      return label;
    }
  }

  /**
   * Rebuilds the training-area combo from the progression zones plus one fixed extra stage,
   * keeping only stages the atlas knows. It then reselects the wanted stage, and does nothing
   * without an atlas.
   */
  private void populateTrainingAreas() {
    if (bridge.atlas() == null)
      return;
    // removeAllItems and addItem raise action events. This flag makes the combo's listener ignore
    // them, so a refill cannot untick automatic area choice or save.
    populatingAreas = true;
    try {
      MapChoice existing = (MapChoice) trainingArea.getSelectedItem();
      // The saved selected-stage field wins. The combo
      // selection is only a fallback before that field has been populated.
      String stage = selectedTrainingStage.isBlank()
          ? existing == null ? "wstag355" : existing.stage() : selectedTrainingStage;
      trainingArea.removeAllItems();
      // The ordered set drops duplicate stages while keeping zone order for the combo.
      LinkedHashSet<String> offered = new LinkedHashSet<>();
      for (Progression.Zone zone : automation.progression().zones())
        offered.add(zone.stage());
      // This stage is always offered, even when no progression zone lists it.
      offered.add("wstag375");
      for (String offeredStage : offered) {
        Atlas.Stage areaStage = bridge.atlas().stage(offeredStage);
        if (areaStage != null)
          trainingArea.addItem(new MapChoice(offeredStage, areaStage.name()));
      }
      // If no item matches the wanted stage, the selection stays wherever addItem left it,
      // normally the first item.
      for (int i = 0; i < trainingArea.getItemCount(); i++)
        if (trainingArea.getItemAt(i).stage().equals(stage)) {
          trainingArea.setSelectedIndex(i);
          break;
        }
    } finally {
      populatingAreas = false;
    }
  }

  /**
   * For example, on Unix "Z:\games\dw3.cue" becomes "/games/dw3.cue". Only a Z or z drive is
   * rewritten, and other paths just become absolute and normalized.
   */
  private static Path localPath(String value) {
    // On Unix, strip a "Z:" drive prefix from a Windows-style path
    // and switch its separators to forward slashes.
    if (File.separatorChar == '/' && value.length() > 2
        && (value.charAt(0) == 'Z' || value.charAt(0) == 'z')
        && value.charAt(1) == ':' && (value.charAt(2) == '/' || value.charAt(2) == '\\'))
      value = value.substring(2).replace('\\', '/');
    return Path.of(value).toAbsolutePath().normalize();
  }

  /**
   * A path saved in the profile wins over the dw3.rom property. If the saved file is missing and
   * the property names an existing file, that file is used instead. When both are blank, nothing
   * is loaded.
   */
  private void loadSavedRom(String saved) {
    String configured = System.getProperty("dw3.rom", "");
    String value = saved.isBlank() ? configured : saved;
    if (value.isBlank())
      return;
    Path path = localPath(value);
    if (!Files.isRegularFile(path) && !configured.isBlank()) {
      Path configuredPath = localPath(configured);
      if (Files.isRegularFile(configuredPath))
        path = configuredPath;
    }
    // A path that still does not exist is passed on, and loadRom's error handling reports the
    // failure in the ROM label and journal.
    loadRom(path);
  }

  /**
   * Looks for the map helper in this order: the dw3.atlasBuilder property, then on Unix an
   * executable "atlas-builder" beside the running JAR or classes directory, and otherwise
   * atlas-builder.exe in the working directory.
   */
  private static Path atlasBuilder() throws Exception {
    String configured = System.getProperty("dw3.atlasBuilder", "");
    if (!configured.isBlank())
      return localPath(configured);
    if (File.separatorChar == '/') {
      // Converting the code-source URL to a URI can throw URISyntaxException, which is why the
      // method declares Exception.
      Path source = Path.of(Companion.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      Path directory = Files.isDirectory(source) ? source : source.getParent();
      Path helper = directory.resolve("atlas-builder");
      if (Files.isExecutable(helper))
        return helper;
    }
    return Path.of("atlas-builder.exe").toAbsolutePath();
  }

  /**
   * Indexes the disc on a worker thread. When the bridge is not yet automatic-ready it also runs
   * the helper to generate an atlas and loads it, then done updates the UI and saves. Progress
   * lines reach romLabel through publish and process.
   */
  private void loadRom(Path path) {
    Path selected = localPath(path.toString());
    romLabel.setText("Reading disc…");
    new SwingWorker<DiscIndex.Index, String>() {
      protected DiscIndex.Index doInBackground() throws Exception {
        DiscIndex.Index index = DiscIndex.read(selected);
        if (!bridge.automaticReady()) {
          Path helper = atlasBuilder();
          if (!Files.isRegularFile(helper))
            throw new IOException(File.separatorChar == '/'
                ? "The native atlas-builder map helper is missing beside the companion JAR."
                : "Keep atlas-builder.exe beside the companion launcher.");
          // The helper writes into dw3.atlas when that property is set, otherwise into an atlas
          // directory under home.
          Path generated = localPath(System.getProperty("dw3.atlas", home.resolve("atlas").toString()));
          publish("Preparing maps from your disc…");
          // The helper gets the disc image and output directory as arguments. Merging stderr into
          // stdout lets one reader capture all of its messages.
          Process process = new ProcessBuilder(helper.toString(), index.image().toString(), generated.toString())
              .redirectErrorStream(true).start();
          StringBuilder output = new StringBuilder();
          // The output is read fully before waitFor so the child cannot stall on a full pipe. Each
          // line is kept for the failure message and published as progress.
          try (BufferedReader reader = process.inputReader()) {
            String line;
            while ((line = reader.readLine()) != null) {
              output.append(line).append('\n');
              publish(line);
            }
          }
          // A non-zero exit becomes an IOException carrying all captured output, and done reports
          // it.
          if (process.waitFor() != 0)
            throw new IOException("Map preparation failed: " + output);
          bridge.loadAtlas(generated);
        }
        return index;
      }

      protected void process(List<String> chunks) {
        // Only the newest published line is shown, since process may receive several at once.
        if (!chunks.isEmpty())
          romLabel.setText(chunks.get(chunks.size() - 1));
      }

      // On success, records the disc and path, re-enables bridge controls, refills the training
      // areas and shows the region and map count with a sorted stage list. persist then saves the
      // new ROM path. Any failure leaves the previous disc fields as they were.
      protected void done() {
        try {
          disc = get();
          romPath = selected;
          bridge.enableControls(supported);
          populateTrainingAreas();
          romLabel.setText(disc.region() + " · " + bridge.atlas().stages().size() + " maps ready");
          StringBuilder outline = new StringBuilder();
          outline.append("Disc: ").append(disc.image()).append("\nRegion: ").append(disc.region()).append("\n\nStage overlays\n");
          disc.stages().stream().sorted().forEach(stage -> outline.append(stage).append('\n'));
          romFiles.setText(outline.toString());
          romFiles.setCaretPosition(0);
          persist();
          log("Disc maps ready. Choose a training area and press Start.");
          map.repaint();
        } catch (Exception exception) {
          romLabel.setText("Disc setup needs attention");
          // get wraps worker failures in ExecutionException, so the cause's message is logged when
          // there is one.
          log("Disc: " + (exception.getCause() == null ? exception.getMessage() : exception.getCause().getMessage()));
        }
      }
    }.execute();
  }

  /**
   * Skipped while load is applying a profile, so a partly applied profile is never written over
   * the file.
   */
  private void persist() {
    if (!loading)
      save(home.resolve("settings.properties"));
  }

  /**
   * Collects bridge edits, the recovery recipe, settings, progression state, spots and exits into
   * one Properties set. It writes them to a temporary file in the target directory and then moves
   * that over the target, so an interrupted write leaves the old file in place.
   */
  private void save(Path output) {
    try {
      Properties values = new Properties();
      // Bridge edits go in first, so any later setting with the same key overwrites the bridge's
      // value.
      values.putAll(bridge.edits());
      List<ClientBridge.Step> recipe = bridge.recipe();
      values.setProperty("recovery.steps", Integer.toString(recipe.size()));
      for (int i = 0; i < recipe.size(); i++) {
        ClientBridge.Step step = recipe.get(i);
        // Each step is stored as "delay,key,down,x,y", for example "120,5,true,40,60". load
        // expects exactly five comma-separated parts.
        values.setProperty("recovery." + i, step.delay() + "," + step.key() + "," + step.down()
            + "," + step.x() + "," + step.y());
      }
      values.setProperty("format", "1");
      values.setProperty("healBelow", Integer.toString(val(healBelow)));
      values.setProperty("recoverTo", Integer.toString(val(recoverTo)));
      values.setProperty("radius", Integer.toString(val(radius)));
      values.setProperty("minutes", Integer.toString(val(minutes)));
      values.setProperty("dsBelow", Integer.toString(val(dsBelow)));
      values.setProperty("dsTo", Integer.toString(val(dsTo)));
      values.setProperty("items", Boolean.toString(useItems.isSelected()));
      values.setProperty("ds", Boolean.toString(restoreDs.isSelected()));
      values.setProperty("resume", Boolean.toString(resume.isSelected()));
      if (romPath != null)
        values.setProperty("rom", romPath.toString());
      values.setProperty("progression.rotate", Boolean.toString(rotateTeam.isSelected()));
      values.setProperty("progression.areas", Boolean.toString(advanceAreas.isSelected()));
      values.setProperty("progression.quests", Boolean.toString(followQuests.isSelected()));
      values.setProperty("progression.questLevel", Integer.toString(val(questLevel)));
      // One key per zone, named after its stage, for example "progression.level.<stage>". load
      // looks them up by the same stage ids.
      for (Progression.Zone zone : automation.progression().zones())
        values.setProperty("progression.level." + zone.stage(), Integer.toString(zone.minimum()));
      automation.progression().saveQuestMinimums(values);
      automation.progression().saveTraining(values);
      values.setProperty("innTravel", Boolean.toString(innTravel.isSelected()));
      MapChoice selectedTraining = (MapChoice) trainingArea.getSelectedItem();
      if (selectedTraining != null)
        values.setProperty("trainingArea", selectedTraining.stage());
      values.setProperty("autoDigivolve", Boolean.toString(autoDigivolve.isSelected()));
      values.setProperty("wholeMap", Boolean.toString(wholeMap.isSelected()));
      // putPlace writes nothing for a null place, so an unset training or healer spot simply has
      // no keys.
      putPlace(values, "training", automation.training());
      putPlace(values, "healer", automation.healer());
      // The count is stored first so load knows how many indexed "spot.N" entries to read.
      values.setProperty("spots", Integer.toString(places.size()));
      for (int i = 0; i < places.size(); i++)
        putPlace(values, "spot." + i, places.get(i));
      List<Automation.Exit> exits = automation.exits();
      values.setProperty("exits", Integer.toString(exits.size()));
      // An exit stores its two places under from and to prefixes, plus its direction components dx
      // and dy.
      for (int i = 0; i < exits.size(); i++) {
        Automation.Exit exit = exits.get(i);
        putPlace(values, "exit." + i + ".from", exit.from());
        putPlace(values, "exit." + i + ".to", exit.to());
        values.setProperty("exit." + i + ".dx", Integer.toString(exit.dx()));
        values.setProperty("exit." + i + ".dy", Integer.toString(exit.dy()));
      }
      // The parent must exist before the temporary file can be created beside the target.
      Files.createDirectories(output.toAbsolutePath().getParent());
      Path temporary = Files.createTempFile(output.toAbsolutePath().getParent(), "dw3-profile-", ".tmp");
      try (OutputStream stream = Files.newOutputStream(temporary)) {
        values.store(stream, "DW3 Companion settings — no credentials");
      }
      Files.move(temporary, output, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException exception) {
      // Failures are only logged, so a timer or listener save never interrupts the user.
      log("Could not save profile: " + exception.getMessage());
    }
  }

  /**
   * Applies a profile to the components and Automation. The loading flag is cleared in finally
   * even on error. A parse failure partway through is logged and leaves the fields before it
   * already applied.
   */
  private void load(Path input, boolean announce) {
    if (!Files.isRegularFile(input)) {
      // Without a settings file, only a disc path from the dw3.rom property is tried.
      loadSavedRom("");
      return;
    }
    loading = true;
    try (InputStream stream = Files.newInputStream(input)) {
      Properties values = new Properties();
      values.load(stream);
      // A file without a format key is treated as format 1. Any other value aborts the load before
      // anything is applied.
      if (!values.getProperty("format", "1").equals("1"))
        throw new IOException("Unsupported profile format");
      // A missing key keeps the spinner's current value. A stored value is clamped to that
      // spinner's own range, so a radius of 5 becomes 30.
      for (var entry : Map.of("healBelow", healBelow, "recoverTo", recoverTo, "radius", radius, "minutes", minutes, "dsBelow", dsBelow, "dsTo", dsTo).entrySet()) {
        SpinnerNumberModel model = (SpinnerNumberModel) entry.getValue().getModel();
        int value = Integer.parseInt(values.getProperty(entry.getKey(), entry.getValue().getValue().toString()));
        entry.getValue().setValue(Math.max(((Number) model.getMinimum()).intValue(), Math.min(((Number) model.getMaximum()).intValue(), value)));
      }
      useItems.setSelected(false);
      restoreDs.setSelected(Boolean.parseBoolean(values.getProperty("ds", "false")));
      resume.setSelected(Boolean.parseBoolean(values.getProperty("resume", "true")));
      innTravel.setSelected(Boolean.parseBoolean(values.getProperty("innTravel", "false")));
      autoDigivolve.setSelected(Boolean.parseBoolean(values.getProperty("autoDigivolve", "true")));
      wholeMap.setSelected(Boolean.parseBoolean(values.getProperty("wholeMap", "true")));
      rotateTeam.setSelected(Boolean.parseBoolean(values.getProperty("progression.rotate", "true")));
      advanceAreas.setSelected(Boolean.parseBoolean(values.getProperty("progression.areas", "true")));
      followQuests.setSelected(Boolean.parseBoolean(values.getProperty("progression.quests", "false")));
      questLevel.setValue(Math.max(1, Math.min(100,
          Integer.parseInt(values.getProperty("progression.questLevel", "6")))));
      List<Progression.Zone> zones = automation.progression().zones();
      // Row i is written for zone i. The table listener fires, but loading keeps it from saving or
      // applying.
      for (int row = 0; row < zones.size(); row++) {
        int fallback = zones.get(row).minimum();
        int level = Integer.parseInt(values.getProperty("progression.level." + zones.get(row).stage(),
            Integer.toString(fallback)));
        zoneModel.setValueAt(Math.max(1, Math.min(100, level)), row, 1);
      }
      automation.progression().loadQuestMinimums(values);
      automation.progression().loadTraining(values);
      automation.training(readPlace(values, "training"));
      automation.healer(readPlace(values, "healer"));
      // A training spot on a stage the loaded atlas does not know is dropped. Before any atlas is
      // loaded it is kept.
      if (automation.training() != null && bridge.atlas() != null
          && bridge.atlas().stage(automation.training().stage()) == null)
        automation.training(null);
      places.clear();
      // The spot count is capped at 10,000. Entries without a stage key are skipped.
      for (int i = 0, count = bounded(values, "spots", 10_000); i < count; i++) {
        Automation.Place place = readPlace(values, "spot." + i);
        if (place != null)
          places.addElement(place);
      }
      // Falls back to the training spot's stage, or a fixed default stage when no spot is set.
      // populateTrainingAreas then selects it if the atlas offers it.
      selectedTrainingStage = values.getProperty("trainingArea",
          automation.training() == null ? "wstag355" : automation.training().stage());
      populateTrainingAreas();
      List<Automation.Exit> exits = new ArrayList<>();
      for (int i = 0, count = bounded(values, "exits", 10_000); i < count; i++) {
        Automation.Place from = readPlace(values, "exit." + i + ".from");
        Automation.Place to = readPlace(values, "exit." + i + ".to");
        if (from != null && to != null)
          exits.add(new Automation.Exit(from, to,
              Integer.signum(Integer.parseInt(values.getProperty("exit." + i + ".dx", "0"))),
              Integer.signum(Integer.parseInt(values.getProperty("exit." + i + ".dy", "0")))));
      }
      automation.exits(exits);
      // The bridge receives the whole Properties set and takes what it needs from it.
      bridge.edits(values);
      List<ClientBridge.Step> recipe = new ArrayList<>();
      // At most 200 steps are read. Entries that don't have exactly five parts, or whose key is
      // not in the fixed set, are skipped. The delay is clamped to 20 to 10,000 and x and y to 0
      // to 10,000, so a delay of 5 becomes 20.
      for (int i = 0, count = bounded(values, "recovery.steps", 200); i < count; i++) {
        String[] parts = values.getProperty("recovery." + i, "").split(",");
        if (parts.length != 5)
          continue;
        int key = Integer.parseInt(parts[1]);
        if (!Set.of(1, 37, 38, 39, 40, 73, 90, 88, 13, 27, 32).contains(key))
          continue;
        recipe.add(new ClientBridge.Step(Math.max(20, Math.min(10_000, Integer.parseInt(parts[0]))), key, Boolean.parseBoolean(parts[2]), Math.max(0, Math.min(10_000, Integer.parseInt(parts[3]))), Math.max(0, Math.min(10_000, Integer.parseInt(parts[4])))));
      }
      bridge.recipe(recipe);
      // Disc loading starts an asynchronous worker, so it is kicked off after every other field
      // has been applied.
      loadSavedRom(values.getProperty("rom", ""));
      refreshMarkers();
      if (announce)
        log("Profile loaded: " + input.getFileName());
    } catch (Exception exception) {
      log("Could not load profile: " + exception.getMessage());
    } finally {
      loading = false;
    }
  }

  /**
   * Reads a non-negative count capped at maximum. A missing key gives 0, a negative value gives 0,
   * and a non-numeric value throws and aborts the surrounding load.
   */
  private static int bounded(Properties values, String key, int maximum) {
    return Math.max(0, Math.min(maximum, Integer.parseInt(values.getProperty(key, "0"))));
  }

  /**
   * Stores the five fields of a place under the prefix, such as "spot.3.x". readPlace reads the
   * same layout back.
   */
  private static void putPlace(Properties values, String prefix, Automation.Place place) {
    if (place == null)
      return;
    values.setProperty(prefix + ".stage", place.stage());
    values.setProperty(prefix + ".label", place.label());
    values.setProperty(prefix + ".x", Integer.toString(place.x()));
    values.setProperty(prefix + ".y", Integer.toString(place.y()));
    values.setProperty(prefix + ".facing", Integer.toString(place.facing()));
  }

  /**
   * A missing stage key means no place was saved there. The label defaults to the stage and facing
   * defaults to 0. x and y are required, and a missing one makes parseInt throw.
   */
  private static Automation.Place readPlace(Properties values, String prefix) {
    String stage = values.getProperty(prefix + ".stage");
    if (stage == null)
      return null;
    return new Automation.Place(stage, values.getProperty(prefix + ".label", stage),
        Integer.parseInt(values.getProperty(prefix + ".x")), Integer.parseInt(values.getProperty(prefix + ".y")),
        Integer.parseInt(values.getProperty(prefix + ".facing", "0")));
  }

  /**
   * Safe to call from any thread: calls from other threads are re-posted to the event thread. Each
   * line goes to the journal and is appended to session.log, and write failures are ignored.
   */
  private void log(String message) {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(() -> log(message));
      return;
    }
    // Dropping the nanoseconds gives stamps such as "14:03:07".
    String line = LocalTime.now().withNano(0) + "  " + message + "\n";
    journal.append(line);
    try {
      Files.writeString(home.resolve("session.log"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } catch (IOException ignored) {
    }
    // Once the journal passes 30,000 characters the oldest 10,000 are cut, so 30,050 characters
    // become 20,050.
    if (journal.getDocument().getLength() > 30_000)
      journal.setText(journal.getText().substring(10_000));
    journal.setCaretPosition(journal.getDocument().getLength());
  }

  private JLabel label(String text, Color color) {
    JLabel component = new JLabel(text);
    component.setForeground(color);
    return component;
  }

  /**
   * String arguments become labels. Anything else must be a Component or the cast fails. The 500 ×
   * 40 maximum keeps BoxLayout columns from stretching rows to full width.
   */
  private JPanel row(Object... components) {
    JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 4));
    row.setAlignmentX(LEFT_ALIGNMENT);
    for (Object component : components)
      row.add(component instanceof String text ? new JLabel(text) : (Component) component);
    row.setMaximumSize(new Dimension(500, 40));
    return row;
  }

  /**
   * Walks the component tree recursively. Any JComponent other than a button, label or spinner,
   * panels included, ends with the PANEL background and TEXT foreground. Labels change only when
   * they still carry the default label foreground, so MUTED labels keep their colour.
   */
  private void style(Component component) {
    if (component instanceof JPanel)
      component.setBackground(BG);
    if (component instanceof JComponent item) {
      if (!(item instanceof JButton || item instanceof JLabel || item instanceof JSpinner)) {
        item.setBackground(PANEL);
        item.setForeground(TEXT);
      }
      if (item instanceof JLabel && item.getForeground().equals(new JLabel().getForeground()))
        item.setForeground(TEXT);
    }
    if (component instanceof Container container)
      for (Component child : container.getComponents())
        style(child);
  }

  /**
   * Turns off the Direct3D, OpenGL and DirectDraw rendering pipelines, installs the cross-platform
   * look and feel, the bundled font and dark defaults, and shows a splash. It then builds the
   * bridge on a worker thread and opens the main window once that finishes.
   */
  public static void main(String[] arguments) throws Exception {
    System.setProperty("sun.java2d.d3d", "false");
    System.setProperty("sun.java2d.opengl", "false");
    System.setProperty("sun.java2d.noddraw", "true");
    UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
    // When the bundled Noto Sans is present, route every Swing font through it.
    try (InputStream font = Companion.class.getResourceAsStream("/fonts/NotoSans-Regular.ttf")) {
      if (font != null) {
        Font companionFont = Font.createFont(Font.TRUETYPE_FONT, font).deriveFont(Font.PLAIN, 13f);
        GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(companionFont);
        // The key set is copied because UIManager.put changes the defaults table while it is being
        // iterated.
        for (Object key : new ArrayList<>(UIManager.getDefaults().keySet()))
          if (UIManager.get(key) instanceof Font)
            UIManager.put(key, companionFont);
      }
    }
    UIManager.put("Panel.background", BG);
    // Dark colours for the individual component types.
    UIManager.put("Label.foreground", TEXT);
    UIManager.put("CheckBox.background", BG);
    UIManager.put("CheckBox.foreground", TEXT);
    UIManager.put("TabbedPane.background", PANEL);
    UIManager.put("TabbedPane.foreground", TEXT);
    UIManager.put("Button.background", new Color(58, 62, 82));
    UIManager.put("Button.foreground", TEXT);
    UIManager.put("TextArea.background", PANEL);
    UIManager.put("TextArea.foreground", TEXT);
    UIManager.put("List.background", PANEL);
    UIManager.put("List.foreground", TEXT);
    UIManager.put("Table.background", PANEL);
    UIManager.put("Table.foreground", TEXT);
    UIManager.put("TabbedPane.selected", new Color(58, 62, 82));
    UIManager.put("TabbedPane.selectedForeground", TEXT);
    UIManager.put("TableHeader.background", new Color(58, 62, 82));
    UIManager.put("TableHeader.foreground", TEXT);
    // invokeAndWait makes the main thread wait until the splash is visible and the worker has been
    // scheduled.
    SwingUtilities.invokeAndWait(() -> {
      JFrame splash = new JFrame("DW3 Companion");
      splash.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      JPanel panel = new JPanel(new BorderLayout(12, 12));
      panel.setBackground(BG);
      panel.setBorder(new EmptyBorder(24, 28, 24, 28));
      JLabel screenTitle = new JLabel("DW3 Companion");
      screenTitle.setForeground(TEXT);
      screenTitle.setFont(screenTitle.getFont().deriveFont(Font.BOLD, 24f));
      panel.add(screenTitle, BorderLayout.NORTH);
      JLabel progress = new JLabel("Loading maps and game connection…");
      progress.setForeground(TEXT);
      panel.add(progress, BorderLayout.CENTER);
      JProgressBar bar = new JProgressBar();
      bar.setIndeterminate(true);
      panel.add(bar, BorderLayout.SOUTH);
      splash.setContentPane(panel);
      splash.setSize(540, 190);
      splash.setLocationRelativeTo(null);
      splash.setVisible(true);

      // Frames and errors that arrive before the window exists are dropped.
      AtomicReference<Companion> companion = new AtomicReference<>();
      new SwingWorker<ClientBridge, Void>() {
        protected ClientBridge doInBackground() {
          return new ClientBridge(frame -> SwingUtilities.invokeLater(() -> {
            Companion current = companion.get();
            if (current != null)
              current.update(frame);
          }), message -> SwingUtilities.invokeLater(() -> {
            Companion current = companion.get();
            if (current != null)
              current.automationError(message);
          }));
        }

        // Runs on the event thread once the bridge exists. Because companion is set right after
        // construction, frames that arrive before then are dropped by the callbacks above.
        protected void done() {
          try {
            Companion window = new Companion(get());
            companion.set(window);
            // With dw3.background set, the window opens minimized and without taking focus.
            if (Boolean.getBoolean("dw3.background")) {
              window.setAutoRequestFocus(false);
              window.setExtendedState(JFrame.ICONIFIED);
            }
            window.setLocation(splash.getLocation());
            window.setVisible(true);
            splash.dispose();
            if (Boolean.getBoolean("dw3.launchGame"))
              window.launchGame.doClick();
          } catch (Exception exception) {
            bar.setIndeterminate(false);
            Throwable cause = exception.getCause() == null ? exception : exception.getCause();
            progress.setText("Could not load: " + cause.getMessage());
            cause.printStackTrace();
          }
        }
      }.execute();
    });
  }

  /**
   * Minimap view with pan, zoom, point selection and terrain painting. Screen position equals map
   * position × scale plus offset, so at scale 0.5 and offset 12, map x 400 is drawn at 212, and
   * (212 − 12) / 0.5 maps it back to 400.
   */
  private final class MapCanvas extends JPanel {
    /**
     * Brush index 0 selects and pans, 1 paints blocked cells and 2 paints walkable cells. The
     * mouse handlers and paintCell branch on the index.
     */
    final JComboBox<String> brush = new JComboBox<>(new String[] {"Select / pan", "Paint blocked",
        "Paint walkable"});
    ClientBridge.Frame frame;
    BufferedImage image;
    String imageStage;
    /**
     * Zoom factor and pixel offset of the map's top-left corner. showMap resets them when the
     * shown stage changes.
     */
    double scale = .5, ox, oy;
    Point drag;
    boolean dragged;

    MapCanvas() {
      setPreferredSize(new Dimension(600, 480));
      setBackground(PANEL);
      MouseAdapter mouse = new MouseAdapter() {
        public void mousePressed(MouseEvent event) {
          drag = event.getPoint();
          dragged = false;
        }

        // A painting brush paints on every drag step. In select mode the drag pans by the mouse
        // movement since the last event.
        public void mouseDragged(MouseEvent event) {
          if (brush.getSelectedIndex() > 0) {
            paintCell(event);
            dragged = true;
          } else if (drag != null) {
            ox += event.getX() - drag.x;
            oy += event.getY() - drag.y;
            drag = event.getPoint();
            dragged = true;
            repaint();
          }
        }

        // A painting brush saves once when the stroke ends. In select mode a left click without
        // dragging converts the pointer to map coordinates and accepts it only if its grid cell is
        // walkable.
        public void mouseReleased(MouseEvent event) {
          if (brush.getSelectedIndex() > 0) {
            paintCell(event);
            persist();
            drag = null;
            return;
          }
          if (!dragged && frame != null && SwingUtilities.isLeftMouseButton(event)) {
            int x = (int) ((event.getX() - ox) / scale), y = (int) ((event.getY() - oy) / scale);
            // floorDiv keeps points left of or above the map in negative cells. With a step of 16,
            // x 40 is cell 2, while x −5 is cell −1 rather than 0.
            if (frame.grid().at(Math.floorDiv(x, frame.grid().step()),
                Math.floorDiv(y, frame.grid().step()))) {
              clicked = new Automation.Place(frame.stage(), frame.label(), x, y, 0);
              selectedLabel.setText("Selected: " + clicked);
              repaint();
            } else
              selectedLabel.setText("That point is blocked. Choose a walkable cell.");
          }
          drag = null;
        }

        // Each wheel notch scales by 1.15, clamped to 0.08 to 4, and the offset is moved so the
        // map point under the cursor stays put. At scale 0.5, offset 12 and cursor 212, one notch
        // up gives scale 0.575 and offset −18, and (212 + 18) / 0.575 is still 400.
        public void mouseWheelMoved(MouseWheelEvent event) {
          double next = Math.max(.08, Math.min(4, scale * Math.pow(1.15, -event.getPreciseWheelRotation())));
          ox = event.getX() - (event.getX() - ox) * next / scale;
          oy = event.getY() - (event.getY() - oy) * next / scale;
          scale = next;
          repaint();
        }
      };
      addMouseListener(mouse);
      addMouseMotionListener(mouse);
      addMouseWheelListener(mouse);
    }

    /**
     * Paints a 5 × 5 block of cells centred on the pointer, with 25 bridge.paint calls one grid
     * step apart. The last argument is true only for the walkable brush.
     */
    void paintCell(MouseEvent event) {
      if (frame == null)
        return;
      int x = (int) ((event.getX() - ox) / scale), y = (int) ((event.getY() - oy) / scale),
          size = frame.grid().step();
      for (int ny = -2; ny <= 2; ny++)
        for (int nx = -2; nx <= 2; nx++)
          bridge.paint(frame.stage(), x + nx * size, y + ny * size, brush.getSelectedIndex() == 2);
      repaint();
    }

    /**
     * Swaps in a frame and fetches its map image. The fit-to-view reset happens only when the
     * stage changes, so zoom and pan survive new frames from the same stage.
     */
    void showMap(ClientBridge.Frame next) {
      frame = next;
      if (frame != null) {
        image = bridge.mapImage(frame.stage());
        if (!frame.stage().equals(imageStage)) {
          Planner.Grid grid = frame.grid();
          imageStage = frame.stage();
          // The fit uses the smaller of the two axis ratios with a 6% margin, and a floor of 250
          // for an unlaid-out panel. A 600 × 480 panel and a 100 × 80 grid of 16-pixel cells give
          // min(0.375, 0.375) × 0.94, about 0.35.
          scale = Math.min(Math.max(250, getWidth()) / (double) (grid.width() * grid.step()),
              Math.max(250, getHeight()) / (double) (grid.height() * grid.step())) * .94;
          ox = 12;
          oy = 12;
        }
      }
      repaint();
    }

    /**
     * Draws on a copy of the Graphics so the translate and scale don't leak into other painting.
     * Layers go image, blocked cells, NPCs, saved spots, healer, training spot, clicked ring and
     * finally the player on top.
     */
    protected void paintComponent(Graphics graphics) {
      super.paintComponent(graphics);
      Graphics2D graphics2D = (Graphics2D) graphics.create();
      if (frame == null) {
        graphics2D.setColor(MUTED);
        graphics2D.drawString("Enter the world to read its minimap.", 22, 35);
        graphics2D.dispose();
        return;
      }
      graphics2D.translate(ox, oy);
      graphics2D.scale(scale, scale);
      Planner.Grid grid = frame.grid();
      graphics2D.drawImage(image, 0, 0, grid.width() * grid.step(), grid.height() * grid.step(), null);
      // Terrain edits use keys of the form "terrain.<stage>.<cell index>", and only cells whose
      // value is not true are shaded as blocked. The index is row-major: with a width of 100,
      // index 250 is column 50, row 2.
      Properties terrain = bridge.edits();
      graphics2D.setColor(new Color(240, 70, 80, 140));
      String prefix = "terrain." + frame.stage() + ".";
      for (String key : terrain.stringPropertyNames())
        if (key.startsWith(prefix) && !Boolean.parseBoolean(terrain.getProperty(key))) {
          int index = Integer.parseInt(key.substring(prefix.length()));
          graphics2D.fillRect(index % grid.width() * grid.step(), index / grid.width() * grid.step(),
              grid.step(), grid.step());
        }
      for (ClientBridge.Npc npc : frame.npcs()) {
        graphics2D.setColor(new Color(220, 156, 91));
        graphics2D.fillOval(npc.x() - 5, npc.y() - 5, 10, 10);
      }
      for (int index = 0; index < places.size(); index++) {
        Automation.Place place = places.get(index);
        if (place.stage().equals(frame.stage()))
          dot(graphics2D, place.x(), place.y(), ACCENT, place.label());
      }
      if (automation.healer() != null && automation.healer().stage().equals(frame.stage()))
        dot(graphics2D, automation.healer().x(), automation.healer().y(), new Color(115, 221, 173), "Healer");
      if (automation.training() != null && automation.training().stage().equals(frame.stage()))
        dot(graphics2D, automation.training().x(), automation.training().y(), new Color(225, 195, 99), "Training");
      if (clicked != null && clicked.stage().equals(frame.stage())) {
        graphics2D.setColor(Color.WHITE);
        graphics2D.drawOval(clicked.x() - 9, clicked.y() - 9, 18, 18);
      }
      dot(graphics2D, frame.x(), frame.y(), new Color(122, 215, 255), "You");
      graphics2D.dispose();
    }

    /**
     * Radius and font size are divided by the scale, so markers keep roughly the same on-screen
     * size. At scale 0.5 the radius is 8 map pixels, which is 4 on screen. The scale is floored at
     * 0.1 for this.
     */
    private void dot(Graphics2D graphics2D, int x, int y, Color color, String text) {
      double inverseScale = 1 / Math.max(.1, scale);
      graphics2D.setColor(color);
      int size = (int) (4 * inverseScale);
      graphics2D.fillOval(x - size, y - size, size * 2, size * 2);
      graphics2D.setFont(getFont().deriveFont((float) (11 * inverseScale)));
      graphics2D.drawString(text, x + size + 3, y - size);
    }
  }
}
