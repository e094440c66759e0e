/*
 * Builds a dialog that plots the frequency content of a slice of an AudioDocument and recomputes
 * it on request. The constructor lays out a header, a SpectrumPanel and a grid of controls, and
 * seeds startTime, endTime, lowFrequency, highFrequency, stepSize and channelMode from the
 * source's format. The listeners keep those fields in step with the time fields, spinners and
 * radio buttons. On the first window activation and on each Update click, the panel's canvas is
 * prepared and a ProgressDialog2 is created with this dialog passed in its Runnable role. run()
 * then reads one buffer of audio, measures levels at stepped frequencies for each pixel column and
 * draws one vertical line per column, reporting to progressDialog.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JSpinner.DefaultEditor;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as its own listener for every control it creates, so each callback tells sources apart by
 * comparing e.getSource() with the stored components.
 */
public final class SpectrumDialog extends JDialog implements ActionListener,
                                                             FocusListener,
                                                             ItemListener,
                                                             WindowListener,
                                                             Runnable,
                                                             ChangeListener {
  private SpectrumPanel spectrumPanel;
  TimeField startTimeField, endTimeField;
  JSpinner stepSpinner, lowFreqSpinner, highFreqSpinner;
  JButton updateButton, closeButton;
  JRadioButton bothChannelsButton, leftChannelButton, rightChannelButton;
  /**
   * Audio whose samples run() reads. Its start time is the offset between the absolute startTime
   * and endTime fields and the relative values shown in the time fields.
   */
  private AudioDocument source;
  /**
   * Replaced by a new ProgressDialog2 before each computation. run() reports progress to it, polls
   * it for cancellation and disposes it at the end.
   */
  private ProgressDialog2 progressDialog;

  /**
   * True until the first windowActivated call, which uses it to start the initial computation
   * once.
   */
  private boolean firstShow;

  /**
   * Absolute times: the source start time plus the relative values in startTimeField and
   * endTimeField. onStartChanged moves endTime to keep it 0.1 to 5 seconds after startTime, and
   * onEndChanged moves startTime toward the same span, never below 0.
   */
  private double startTime, endTime;
  /**
   * Frequency increment in hertz between probes inside one pixel column; stateChanged sets it from
   * stepSpinner.
   */
  private double stepSize;
  /**
   * Frequency range in hertz for the plot. stateChanged keeps lowFrequency at least 1 below
   * highFrequency, and run() also caps the top at half the sample rate.
   */
  double lowFrequency, highFrequency;
  /**
   * 0 mixes both channels, 1 uses the left channel and 2 the right; itemStateChanged sets it and
   * run() reads it.
   */
  private int channelMode;

  // constructor

  public SpectrumDialog(AudioDocument source) {
    // Builds the layout first, then seeds the parameter fields from the source and copies them
    // into the controls. Setting the spinner values at the end may fire stateChanged, which reads
    // them back into the frequency and step fields.
    super(AppContext.frame);
    // Used near the end, where the Close button's action map binds it to a window-wide keystroke.
    CancelKeyAction closeAction = new CancelKeyAction(this);

    GridBagLayout gridbag1;
    GridBagConstraints c1;
    JPanel panel1;
    GridBagLayout gridbag2;
    GridBagConstraints c2;
    JLabel label1, label2;
    GridBagLayout gridbag3;
    GridBagConstraints c3;
    JLabel label3, label4, label5, label6, label7, label8;
    TimeField durationField;

    // Each title, label and tooltip string comes from PackedTextDecoder.toString() on a long
    // array; several decoded pieces are concatenated to form one label.
    setTitle((new PackedTextDecoder(new long[]{
        8035066676710878192L, 7175805213999990650L, 6669894514131451204L,
        8174174342672267900L})).toString());
    addWindowListener(this);
    // The content pane has three rows in gridbag1: the header panel, the spectrum panel and the
    // controls panel. Only the spectrum row has weighty 1, so it takes all extra height when the
    // dialog grows.
    gridbag1 = new GridBagLayout();
    c1 = new GridBagConstraints();
    getContentPane().setLayout(gridbag1);

    panel1 = new JPanel();
    gridbag2 = new GridBagLayout();
    c2 = new GridBagConstraints();
    panel1.setLayout(gridbag2);

    label1 = new JLabel(
        (new PackedTextDecoder(new long[]{
            4036128598191984547L, 240878594102022895L})).toString() +
        (new PackedTextDecoder(new long[]{
            2201913188812271350L, -4320243266985767869L})).toString());
    label1.setFont(Fonts.getDefaultFont());
    // c2 is reused for the second label, so the fields not reassigned there (gridy, weighty,
    // anchor, fill) carry over to it.
    c2.gridx = 0;
    c2.gridy = 0;
    c2.weightx = 0;
    c2.weighty = 1;
    c2.anchor = GridBagConstraints.NORTHWEST;
    c2.fill = GridBagConstraints.HORIZONTAL;
    gridbag2.setConstraints(label1, c2);
    panel1.add(label1);

    // Shows the source's name beside the first label in the header row.
    label2 = new JLabel((source.getName()));
    label2.setFont(Fonts.getDefaultFont());

    c2.gridx = 1;
    c2.weightx = 1;
    c2.insets.left = 5;
    gridbag2.setConstraints(label2, c2);
    panel1.add(label2);

    // c1 is reused for each content row below, so the top, left and right insets of 5 apply to
    // every row.
    c1.gridx = 0;
    c1.gridy = 0;
    c1.weightx = 1;
    c1.weighty = 0;
    c1.insets.top = 5;
    c1.insets.left = 5;
    c1.anchor = GridBagConstraints.NORTHWEST;
    c1.fill = GridBagConstraints.HORIZONTAL;
    c1.insets.right = 5;
    gridbag1.setConstraints(panel1, c1);
    getContentPane().add(panel1);

    spectrumPanel = new SpectrumPanel(this);
    // The preferred size only gives pack() a starting size for the panel; fill BOTH with weighty 1
    // lets it grow with the dialog.
    spectrumPanel.setPreferredSize(new Dimension(100, 150));

    c1.gridy = 1;
    c1.weighty = 1;
    c1.fill = GridBagConstraints.BOTH;
    gridbag1.setConstraints(spectrumPanel, c1);
    getContentPane().add(spectrumPanel);

    // Controls grid: columns 0 and 1 hold the duration, start and end times in rows 0 to 2;
    // columns 2 and 3 hold the step, low and high spinners; column 4 holds the three channel
    // buttons; row 3 holds Update and Close.
    JPanel panel2 = new JPanel();
    gridbag3 = new GridBagLayout();
    c3 = new GridBagConstraints();
    panel2.setLayout(gridbag3);

    label3 = new JLabel(
        (new PackedTextDecoder(new long[]{
            -8385911519963770147L, 96580920228466047L,
            8700916454242598621L})).toString() +
        (new PackedTextDecoder(new long[]{
            -7646490790738911351L, -2562400378524510751L})).toString() +
        (new PackedTextDecoder(new long[]{
            -4588599373978241137L, 1357851360581320578L,
            -2979839309761718476L})).toString() +
        (new PackedTextDecoder(new long[]{
            5789365918142459650L, -8057845462882303400L})).toString());
    label3.setFont(Fonts.getDefaultFont());
    // c3 is reused for every control in panel2 and its fields are changed only when needed, so
    // each inset set here stays in force until a later line resets it.
    c3.gridx = 0;
    c3.gridy = 0;
    c3.weightx = 0;
    c3.weighty = 1;
    c3.anchor = GridBagConstraints.NORTHWEST;
    c3.fill = GridBagConstraints.HORIZONTAL;
    gridbag3.setConstraints(label3, c3);
    panel2.add(label3);
    // Read-only display of the source duration: the field and all three of its sub-fields are
    // disabled.
    durationField = new TimeField();

    durationField.getMinutesField().setEnabled(false);
    durationField.getSecondsField().setEnabled(false);
    durationField.getMillisField().setEnabled(false);
    durationField.setTime(source.getDuration());
    durationField.setFont(Fonts.getDefaultFont());
    durationField.setEnabled(false);
    durationField.setToolTipText((new PackedTextDecoder(new long[]{
        -3190715067283119918L, 6126436383347674722L, -1570241836891892066L,
        -8439984018258882334L})).toString());
    c3.gridx = 1;
    c3.weightx = 1;
    c3.insets.left = 5;
    gridbag3.setConstraints(durationField, c3);
    panel2.add(durationField);

    label4 = new JLabel(
        (new PackedTextDecoder(new long[]{
            3053416579331495661L, -3796366719552754905L})).toString() +
        (new PackedTextDecoder(new long[]{
            -603566554258140769L, -6689326048037075766L})).toString() +
        (new PackedTextDecoder(new long[]{
            6048647923061920713L, -6728041830542826564L,
            3596832255454640769L})).toString() +
        (new PackedTextDecoder(new long[]{
            3534043009294181739L, -9054665494755077949L})).toString());
    label4.setFont(Fonts.getDefaultFont());
    c3.gridx = 0;
    c3.weightx = 0;
    c3.gridy = 1;
    c3.insets.left = 0;
    c3.insets.top = 5;
    gridbag3.setConstraints(label4, c3);
    panel2.add(label4);

    // Each sub-field of the start and end time fields reports Enter through actionPerformed and
    // loss of focus through focusLost; both routes end in onStartChanged or onEndChanged.
    startTimeField = new TimeField();
    // Overwritten near the end of the constructor with startTime minus the source start time.
    startTimeField.setTime(0);
    startTimeField.setFont(Fonts.getDefaultFont());
    startTimeField.setToolTipText(
        (new PackedTextDecoder(new long[]{
            -6510161010875137344L, 6826462741298082866L, -6496602428817604084L,
            2133567750192024234L, -5951907628367284759L, 54385541615298181L})).
        toString());
    startTimeField.getMinutesField().addActionListener(this);
    startTimeField.getSecondsField().addActionListener(this);
    startTimeField.getMillisField().addActionListener(this);
    startTimeField.getMinutesField().addFocusListener(this);
    startTimeField.getSecondsField().addFocusListener(this);
    startTimeField.getMillisField().addFocusListener(this);
    c3.gridx = 1;
    c3.weightx = 1;
    c3.insets.left = 5;
    gridbag3.setConstraints(startTimeField, c3);
    panel2.add(startTimeField);

    label5 = new JLabel(
        (new PackedTextDecoder(new long[]{
            -8543864568903954977L, 1575403370050387323L})).toString() +
        (new PackedTextDecoder(new long[]{
            -603566554258140769L, -6689326048037075766L})).toString() +
        (new PackedTextDecoder(new long[]{
            6048647923061920713L, -6728041830542826564L,
            3596832255454640769L})).toString() +
        (new PackedTextDecoder(new long[]{
            3534043009294181739L, -9054665494755077949L})).toString());
    label5.setFont(Fonts.getDefaultFont());
    c3.gridx = 0;
    c3.gridy = 2;
    c3.weightx = 0;
    c3.insets.left = 0;
    gridbag3.setConstraints(label5, c3);
    panel2.add(label5);

    endTimeField = new TimeField();
    // Overwritten near the end of the constructor with endTime minus the source start time.
    endTimeField.setTime(1);
    endTimeField.setFont(Fonts.getDefaultFont());
    endTimeField.setToolTipText(
        (new PackedTextDecoder(new long[]{
            -1134053312184795178L, 1198564458926226213L, 2481458776075769320L,
            -4029630200577034979L, 5632540241466853549L, -2759017888490442882L})).
        toString());
    endTimeField.getMinutesField().addActionListener(this);
    endTimeField.getSecondsField().addActionListener(this);
    endTimeField.getMillisField().addActionListener(this);
    endTimeField.getMinutesField().addFocusListener(this);
    endTimeField.getSecondsField().addFocusListener(this);
    endTimeField.getMillisField().addFocusListener(this);
    c3.gridx = 1;
    c3.weightx = 1;
    c3.insets.left = 5;
    gridbag3.setConstraints(endTimeField, c3);
    panel2.add(endTimeField);

    label6 = new JLabel(
        (new PackedTextDecoder(new long[]{
            2676437197265525606L, -2193931063447690608L,
            -5197382647203416391L})).toString() +
        (new PackedTextDecoder(new long[]{
            1039223605917078198L, -2555373805578517521L})).toString() +
        (new PackedTextDecoder(new long[]{
            8416529060116207975L, -6694979149383887562L})).toString() +
        (new PackedTextDecoder(new long[]{
            -3572785215379753022L, -3591832295788175861L})).toString());
    label6.setFont(Fonts.getDefaultFont());
    // Spinner labels go in column 2 starting again at row 0, so the top inset is reset to 0 for
    // the first row and set back to 5 for the rows after it.
    c3.gridx = 2;
    c3.gridy = 0;
    c3.insets.top = 0;
    c3.insets.left = 10;
    c3.weightx = 0;
    gridbag3.setConstraints(label6, c3);
    panel2.add(label6);

    // Starts at 10 and runs from 1 to 100 in steps of 0.5. The int arguments widen to double
    // alongside the 0.5 step, so the model holds Double values.
    stepSpinner = new JSpinner(new SpinnerNumberModel(10, 1, 100, .5));
    stepSpinner.setToolTipText(
                                (new PackedTextDecoder(new long[]{
        -3562609150017362919L, -6784248696114411261L, 5252219279880107151L,
        -8200296259931936161L, -2990515434834811311L, -4099421449763815885L,
        -633662424293066946L})).
        toString());
    stepSpinner.addChangeListener(this);
    ( (DefaultEditor) stepSpinner.getEditor()).getTextField().addFocusListener(
        this);
    c3.gridx = 3;
    c3.weightx = 1;
    c3.insets.left = 5;
    gridbag3.setConstraints(stepSpinner, c3);
    panel2.add(stepSpinner);

    label7 = new JLabel(
        (new PackedTextDecoder(new long[]{
            -5079503966627923729L, 4480791150774816868L})).toString() +
        (new PackedTextDecoder(new long[]{
            1039223605917078198L, -2555373805578517521L})).toString() +
        (new PackedTextDecoder(new long[]{
            8416529060116207975L, -6694979149383887562L})).toString() +
        (new PackedTextDecoder(new long[]{
            -3572785215379753022L, -3591832295788175861L})).toString());
    label7.setFont(Fonts.getDefaultFont());
    c3.gridx = 2;
    c3.gridy = 1;
    c3.insets.top = 5;
    c3.insets.left = 10;
    c3.weightx = 0;
    gridbag3.setConstraints(label7, c3);
    panel2.add(label7);

    // Low bound runs from 1 to one below half the sample rate, e.g. 1 to 22049 at 44100 Hz; the
    // int cast truncates a fractional half rate.
    lowFreqSpinner = new JSpinner(new SpinnerNumberModel(
        1, 1, (int) (source.getFormat().getSampleRate() / 2.0f) - 1, 1));
    lowFreqSpinner.setToolTipText(
                                  (new PackedTextDecoder(new long[]{
        3785487884455666097L, 4720323637263471610L, 5290743616149087585L,
        5156499321947498247L, 8865937355759109284L, -781876164165032321L,
        5941123041693667757L, 2338488112811062497L, 2860395798778979513L})).
        toString());
    lowFreqSpinner.addChangeListener(this);
    ( (DefaultEditor) lowFreqSpinner.getEditor()).getTextField().addFocusListener(this);
    c3.gridx = 3;
    c3.weightx = 1;
    c3.insets.left = 5;
    gridbag3.setConstraints(lowFreqSpinner, c3);
    panel2.add(lowFreqSpinner);

    label8 = new JLabel(
        (new PackedTextDecoder(new long[]{
            1154817553187178642L, 8913455062879689189L})).toString() +
        (new PackedTextDecoder(new long[]{
            1039223605917078198L, -2555373805578517521L})).toString() +
        (new PackedTextDecoder(new long[]{
            8416529060116207975L, -6694979149383887562L})).toString() +
        (new PackedTextDecoder(new long[]{
            -3572785215379753022L, -3591832295788175861L})).toString());
    label8.setFont(Fonts.getDefaultFont());
    c3.gridx = 2;
    c3.gridy = 2;
    c3.insets.top = 5;
    c3.insets.left = 10;
    c3.weightx = 0;
    gridbag3.setConstraints(label8, c3);
    panel2.add(label8);

    // High bound runs from 2 up to half the sample rate, e.g. 2 to 22050 at 44100 Hz, so it can
    // always sit at least 1 above the low bound.
    highFreqSpinner = new JSpinner(new SpinnerNumberModel(
        2, 2, (int) (source.getFormat().getSampleRate() / 2.0f), 1));
    highFreqSpinner.setToolTipText(
                                   (new PackedTextDecoder(new long[]{
        2930057308073289016L, -906076002599491834L, -5494447829727803158L,
        6617232187236947043L, -8167026951937393798L, -2063441761592838406L,
        8292185941329631255L, -271018361337762252L, 3384065858869233323L})).
        toString());
    highFreqSpinner.addChangeListener(this);
    ( (DefaultEditor) highFreqSpinner.getEditor()).getTextField().addFocusListener(this);
    c3.gridx = 3;
    c3.weightx = 1;
    c3.insets.left = 5;
    gridbag3.setConstraints(highFreqSpinner, c3);
    panel2.add(highFreqSpinner);
    // Channel buttons sit in column 4, one per row, and each reports through itemStateChanged.
    bothChannelsButton = new JRadioButton((new PackedTextDecoder(new long[]{
        -850213496224790580L, -6410299342829199359L})).
                                          toString());
    bothChannelsButton.setFont(Fonts.getDefaultFont());
    bothChannelsButton.addItemListener(this);
    bothChannelsButton.setToolTipText((new PackedTextDecoder(new long[]{
        8906258318752301514L, -7756133925987266999L, 3775235506714936543L,
        -4267700086498606810L})).
                                      toString());
    c3.gridx = 4;
    c3.gridy = 0;
    c3.weightx = 0;
    c3.insets.left = 10;
    c3.insets.top = 0;
    gridbag3.setConstraints(bothChannelsButton, c3);
    panel2.add(bothChannelsButton);
    leftChannelButton = new JRadioButton(
        (new PackedTextDecoder(new long[]{
            1345344849565332031L, 2979080156234993790L})).toString());
    leftChannelButton.setFont(Fonts.getDefaultFont());
    leftChannelButton.addItemListener(this);
    leftChannelButton.setToolTipText(
        (new PackedTextDecoder(new long[]{
            -7889767289974014767L, 2160346969070315181L, 835717922860059909L,
            2604276342795626299L, 4712327086321536159L})).toString());
    c3.gridy = 1;
    c3.insets.top = 5;
    gridbag3.setConstraints(leftChannelButton, c3);
    panel2.add(leftChannelButton);
    rightChannelButton = new JRadioButton(
        (new PackedTextDecoder(new long[]{
            5909944278730056916L, 9212815214702143396L})).toString());
    rightChannelButton.setFont(Fonts.getDefaultFont());
    rightChannelButton.addItemListener(this);
    rightChannelButton.setToolTipText(
        (new PackedTextDecoder(new long[]{
            6490537786953222036L, -1768793241179543594L, 947239193368378306L,
            7586872589273505263L, -5804469300499618100L})).toString());
    c3.gridy = 2;
    // This bottom inset is never reset, so the Update and Close buttons in row 3 also receive it.
    c3.insets.bottom = 5;
    gridbag3.setConstraints(rightChannelButton, c3);
    panel2.add(rightChannelButton);
    // Update starts a new computation in actionPerformed using the parameter fields as they stand.
    updateButton = new JButton("Update");
    updateButton.setFont(Fonts.getDefaultFont());
    updateButton.addActionListener(this);
    updateButton.setToolTipText("Click to recompute frequency content");
    c3.gridx = 3;
    c3.gridy = 3;
    c3.weightx = 0;
    c3.insets.left = 5;
    c3.insets.top = 5;
    gridbag3.setConstraints(updateButton, c3);
    panel2.add(updateButton);
    closeButton = new JButton("Close");
    closeButton.setFont(Fonts.getDefaultFont());
    closeButton.addActionListener(this);
    // Binds a keystroke to an action key in the window-wide input map, and the next statement maps
    // the same key to closeAction. The two PackedTextDecoder arrays for the key are identical, and
    // they must stay identical for the binding to reach the action.
    closeButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.
        getKeyStroke( (new PackedTextDecoder(new long[]{
      5444245326780699952L, 2505654770352537346L})).toString()),
        (new PackedTextDecoder(new long[]{
            -5035305917718480875L, -8382152921325265816L,
            -1884173719705960191L})).toString());
    closeButton.getActionMap().put( (new PackedTextDecoder(new long[]{
            -5035305917718480875L, -8382152921325265816L,
            -1884173719705960191L})).toString(), closeAction);
    c3.gridx = 4;
    c3.insets.left = 10;
    gridbag3.setConstraints(closeButton, c3);
    panel2.add(closeButton);
    // Controls row: no vertical weight, plus a bottom inset of 5 that only this row of the content
    // pane receives.
    c1.gridy = 2;
    c1.weighty = 0;
    c1.insets.bottom = 5;
    gridbag1.setConstraints(panel2, c1);
    getContentPane().add(panel2);
    // The parameter fields are set only after the layout is built, because the control updates
    // below read them.
    this.source = source;
    progressDialog = null;
    firstShow = true;

    // Default window: the first second of the source, a band from 1 Hz to half the sample rate,
    // and a step of one four-hundredth of the band top. At 44100 Hz this gives highFrequency 22050
    // and stepSize 55.125, and the step spinner is set to 55.
    startTime = this.source.getStartTime();
    endTime = this.source.getStartTime() + 1.0;
    lowFrequency = 1.0;
    highFrequency = this.source.getFormat().getSampleRate() / 2.0f;
    stepSize = highFrequency / 400;
    channelMode = 0;

    // The time fields show times relative to the source start, so both subtract it; the initial
    // values are 0 and 1.
    startTimeField.setTime(startTime - source.getStartTime());
    endTimeField.setTime(endTime - source.getStartTime());
    stepSpinner.setValue(new Double( (int) stepSize));
    lowFreqSpinner.setValue(new Integer( (int) lowFrequency));
    highFreqSpinner.setValue(new Integer( (int) highFrequency));
    // Both channels is the initial selection, matching channelMode 0.
    bothChannelsButton.setSelected(true);
    leftChannelButton.setSelected(false);
    rightChannelButton.setSelected(false);
    // Mono sources hide the channel buttons. channelMode stays 0, and run() then uses the only
    // channel, because its right-channel branches require channels > 1.
    if (this.source.getFormat().getChannels() == 1) {
      bothChannelsButton.setVisible(false);
      leftChannelButton.setVisible(false);
      rightChannelButton.setVisible(false);
    }

    // Installs the custom traversal order before pack() sizes the dialog to the rows' preferred
    // sizes.
    setFocusTraversalPolicy(new FocusOrderPolicy5(this));
    pack();
  }

  // window listener

  @Override
  public final void windowDeactivated(WindowEvent e) {}

  /**
   * Starts the first computation the first time the window becomes active. firstShow is cleared
   * before the canvas check, so if initCanvas leaves no canvas the computation is not retried on
   * later activations; Update can still start one.
   */
  @Override
  public final void windowActivated(WindowEvent e) {
    if (firstShow) {
      firstShow = false;
      spectrumPanel.initCanvas();
      if (spectrumPanel.getCanvas() == null) {
        return;
      }
      // The second argument is this dialog in its Runnable role; run() reports to the
      // progressDialog field assigned here.
      progressDialog = new ProgressDialog2(this, this);
      progressDialog.setLocationRelativeTo(this);
      progressDialog.setModal(true);
      progressDialog.setVisible(true);
      progressDialog.setTitle(
          (new PackedTextDecoder(new long[]{
      6148922407451136115L, 2218690977439156564L, 1135233427526965868L})).
          toString());
      progressDialog.setMessage(
          (new PackedTextDecoder(new long[]{
            3373979669057643595L, 4454380110502913873L})).toString() +
          (new PackedTextDecoder(new long[]{
            321302792958283853L, -4361664369522018169L})).toString());
    }
  }

  @Override
  public final void windowDeiconified(WindowEvent e) {}

  @Override
  public final void windowIconified(WindowEvent e) {}

  @Override
  public final void windowClosed(WindowEvent e) {}

  @Override
  public final void windowClosing(WindowEvent e) {}

  @Override
  public final void windowOpened(WindowEvent e) {}

  // runnable

  @Override
  public final void run() {
    // Computes the spectrum on whatever thread invokes it, using the parameter fields as they
    // stand at that moment. Of the panel's bounds, only width and height are used, to map columns
    // to frequencies and levels to pixel rows.
    Rectangle b = spectrumPanel.getBounds();
    b.x = 0;

    double sampleRate = source.getFormat().getSampleRate();
    int channels = source.getFormat().getChannels();
    // Bytes per frame, e.g. 2 channels of 16 bits give 4. The sample loop below steps through
    // audioData by this amount.
    int frameSize = source.getFormat().getChannels() *
        source.getFormat().getSampleSizeInBits() / 8;
    int sampleSize = source.getFormat().getSampleSizeInBits();
    AudioBuffer buffer = new AudioBuffer();
    buffer.time = startTime;
    // The analysed span is end minus start, capped at 10 seconds and at the source duration.
    buffer.duration = Math.min(endTime - startTime, 10.0);
    buffer.duration = Math.min(buffer.duration, source.getDuration());
    // Byte count for that span, rounded down to a whole number of frames. Example: 1.0 s at 44100
    // Hz, 2 channels and 16 bits give 176400, already a multiple of 4. A span too short to fill
    // one frame falls back to exactly one frame.
    int targetBufferSize = (int) (buffer.duration * sampleRate * channels *
                                  source.getFormat().getSampleSizeInBits() / 8.0);
    while (targetBufferSize > 0 && (targetBufferSize % frameSize) != 0) {
      targetBufferSize--;
    }
    if (targetBufferSize <= 0) {
      targetBufferSize = frameSize;
    }
    buffer.allocate(targetBufferSize);
    // The result only scales the progress range and is floored at 1.
    int numBuffers = Math.max( (int) ((endTime - startTime) / buffer.duration), 1);
    byte[] audioData = buffer.data;
    // After this call, buffer.length, not the allocated size, bounds the sample loop.
    source.readInto(buffer, false, 0, 1.0f, 1.0f);
    int audioDataSize = buffer.length;
    double minFrequency = lowFrequency;
    // The top frequency never exceeds half the sample rate, even if highFrequency was set above
    // it.
    double maxFrequency = Math.min(highFrequency, sampleRate / 2);

    progressDialog.setMessage("Calculating...");
    progressDialog.setRange(0, b.width * numBuffers);
    // Full-scale positive value for each sample size, used to scale decoded integer samples to
    // about -1 to 1. 32-bit samples are decoded as floats and divided by 1.0.
    double max = 0;
    if (sampleSize == 32) {
      max = 1.0;
    }
    else if (sampleSize == 24) {
      max = 8388607.0;
    }
    else if (sampleSize == 16) {
      max = 32767.0;
    }
    else if (sampleSize == 8) {
      max = 127.0;
    }
    int userIndex = 0;
    // One pass per pixel column: stop early on cancellation; otherwise find the loudest level in
    // the column's frequency band and draw it as a vertical line.
    for (int x = 0; x < b.width; x++) {
      // Each pixel column x covers frequencies from low + (max - low) * (x + 1) / width up to the
      // next column's start. For example, with max = 22050, low = 1 and width = 400, column 0
      // starts near 56 Hz. The loop stops once a column's start would pass the top frequency.
      if (lowFrequency + (maxFrequency - lowFrequency) * (x + 1) / b.width > maxFrequency) {
        break;
      }
      if (progressDialog.isCancelled()) {
        break;
      }
      // Starts at the -60 dB floor; each probe can only raise the column's value.
      double value = -60.0;
      double frequency = lowFrequency + (maxFrequency - lowFrequency) * (x + 1) / b.width;
      // Probe frequencies step by stepSize from this column's start up to, but not including, the
      // next column's start. Example: a column 55.12 Hz wide with stepSize 55 gets probes at its
      // start and 55 Hz above it; a smaller step gives more probes.
      for (; frequency < lowFrequency + (maxFrequency - lowFrequency) * (x + 2) / b.width;
           frequency += stepSize) {
        // l1/l2 and r1/r2 accumulate the sine and cosine correlations of the left and right
        // channels with the probe frequency. w counts frames, so the phase advances by
        // 2*pi*frequency/sampleRate per frame.
        double l1 = 0, l2 = 0, r1 = 0, r2 = 0, dbL, dbR;
        double sample = 0.0;
        int w = 0;
        for (int i = 0; i < audioDataSize; i += frameSize, w++) {
          // The left channel is decoded in modes 0 and 1. Samples are little-endian: 32-bit bytes
          // form float bits; 24-bit bytes are packed into the top of an int and shifted back
          // arithmetically to keep the sign; 16-bit bytes are cast to short; 8-bit bytes are
          // unsigned with 128 as zero. Example: 16-bit bytes 0x34, 0x12 give 0x1234 = 4660, about
          // 0.142 after dividing by 32767.
          if (channelMode == 0 || channelMode == 1) {
            if (sampleSize == 32) {
              sample = Float.intBitsToFloat( ( (audioData[i + 3] & 255) << 24) +
                                            ( (audioData[i + 2] & 255) << 16) +
                                            ( (audioData[i + 1] & 255) << 8) +
                                            (audioData[i] & 255));
            }
            else if (sampleSize == 24) {
              sample = ( ( (audioData[i + 2] & 255) << 24) +
                        ( (audioData[i + 1] & 255) << 16) +
                        ( (audioData[i] & 255) << 8)) >> 8;
            }
            else if (sampleSize == 16) {
              sample = (short) (( (audioData[i + 1] & 255) << 8) +
                                (audioData[i] & 255));
            }
            else if (sampleSize == 8) {
              sample = ( (audioData[i] & 255) - 128);
            }
            sample /= max;
            l1 += sample * Math.sin(2 * Math.PI * w * frequency / sampleRate);
            l2 += sample * Math.cos(2 * Math.PI * w * frequency / sampleRate);
          }
          // Right-channel bytes start one sample width after the left ones in the frame (offset 4,
          // 3, 2 or 1 for 32, 24, 16 or 8 bits) and are decoded the same way. This runs only for
          // stereo in modes 0 and 2.
          if (channels > 1 && (channelMode == 0 || channelMode == 2)) {
            if (sampleSize == 32) {
              sample = Float.intBitsToFloat( ( (audioData[i + 7] & 255) << 24) +
                                            ( (audioData[i + 6] & 255) << 16) +
                                            ( (audioData[i + 5] & 255) << 8) +
                                            (audioData[i + 4] & 255));
            }
            else if (sampleSize == 24) {
              sample = ( ( (audioData[i + 5] & 255) << 24) +
                        ( (audioData[i + 4] & 255) << 16) +
                        ( (audioData[i + 3] & 255) << 8)) >> 8;
            }
            else if (sampleSize == 16) {
              sample = (short) (( (audioData[i + 3] & 255) << 8) +
                                (audioData[i + 2] & 255));
            }
            else if (sampleSize == 8) {
              sample = ( (audioData[i + 1] & 255) - 128);
            }
            sample /= max;
            r1 += sample * Math.sin(2 * Math.PI * w * frequency / sampleRate);
            r2 += sample * Math.cos(2 * Math.PI * w * frequency / sampleRate);
          }
        }
        // The magnitude is divided by half the frame count, so a full-scale sine at the probe
        // frequency, whose correlation sums to about N/2, reads near 0 dB. Example: 176400 bytes
        // at 4 bytes per frame make 44100 frames, giving a divisor of 22050. A zero magnitude
        // gives negative infinity, which the clamp below lifts to -60.
        l1 = Math.sqrt(l1 * l1 + l2 * l2);
        dbL = 20 * Math.log10(l1 / (audioDataSize / (2 * frameSize)));
        r1 = Math.sqrt(r1 * r1 + r2 * r2);
        dbR = 20 * Math.log10(r1 / (audioDataSize / (2 * frameSize)));
        dbL = Math.min(Math.max(dbL, -60.0), 0.0);
        dbR = Math.min(Math.max(dbR, -60.0), 0.0);
        // Mode 0 on stereo averages the two channel levels. Otherwise the left level is used, and
        // in mode 2 the right level as well; mode 2 skips the left sums, so dbL is then -60 and
        // the right channel decides. Mono always takes the else branch.
        if (channels > 1 && channelMode == 0) {
          value = Math.max(value, (dbL + dbR) / 2);
        }
        else {
          value = Math.max(value, dbL);
          if (channels > 1 && channelMode == 2) {
            value = Math.max(value, dbR);
          }
        }
      }
      // Draws from the bottom row up to the level's row: 0 dB maps to y 0 at the top and -60 dB to
      // y equal to the height. Example: height 150 and -30 dB give y 75.
      spectrumPanel.getCanvasGraphics().drawLine(x, b.height - 1, x,
                        (int) (value * b.height / -60.0));
      // Progress advances once per drawn column.
      progressDialog.setValue(userIndex++);
    }
    // Reached after the last column or on a cancel. A cancelled run still marks the canvas ready,
    // with the columns drawn so far.
    progressDialog.dispose();
    spectrumPanel.setCanvasReady(true);

    spectrumPanel.revalidate();
    spectrumPanel.repaint();
  }

  // item listener

  @Override
  public final void itemStateChanged(ItemEvent e) {
    // These buttons are not in a ButtonGroup, so mutual exclusion is enforced here by hand.
    // Deselecting a button fires this method again, and that event is ignored.
    if (e.getStateChange() != ItemEvent.SELECTED) {
      return;
    }
    if (e.getSource() == bothChannelsButton) {
      leftChannelButton.setSelected(false);
      rightChannelButton.setSelected(false);
      channelMode = 0;
    }
    else if (e.getSource() == leftChannelButton) {
      bothChannelsButton.setSelected(false);
      rightChannelButton.setSelected(false);
      channelMode = 1;
    }
    else if (e.getSource() == rightChannelButton) {
      bothChannelsButton.setSelected(false);
      leftChannelButton.setSelected(false);
      channelMode = 2;
    }
  }

  // action listener

  @Override
  public final void actionPerformed(ActionEvent e) {
    // Close disposes the dialog and then releases the panel's canvas. Update repeats the
    // first-show sequence: prepare the canvas, stop if none is available, then create a new
    // progress dialog. The remaining branches handle Enter in one of the six time sub-fields.
    if (e.getSource() == closeButton) {
      this.dispose();
      spectrumPanel.releaseCanvas();
    }
    else if (e.getSource() == updateButton) {
      spectrumPanel.initCanvas();
      if (spectrumPanel.getCanvas() == null) {
        return;
      }
      progressDialog = new ProgressDialog2(this, this);
      progressDialog.setLocationRelativeTo(this);
      progressDialog.setModal(true);
      progressDialog.setVisible(true);
      progressDialog.setTitle(
          (new PackedTextDecoder(new long[]{
            -8064784177238289910L, -4314631514776250505L,
            -4904977441540178919L})).toString());
      progressDialog.setMessage(
          (new PackedTextDecoder(new long[]{
            5265946182846195162L, 2335776003069901310L})).toString() +
          (new PackedTextDecoder(new long[]{
            321302792958283853L, -4361664369522018169L})).toString());
    }
    else if (e.getSource() == startTimeField.getMinutesField()) {
      // A bad or out-of-range value is not applied. Focus moves on to the next sub-field instead,
      // in the order start minutes, seconds, millis, then end minutes, seconds, millis, and back
      // to start minutes.
      int i;
      try {
        // parseFloat accepts forms such as 12.7, and the int cast truncates toward zero, so 12.7
        // counts as 12 and -0.5 becomes 0 and passes the sign check.
        i = (int) Float.parseFloat(startTimeField.getMinutesField().getText());
        if (i < 0) {
          throw new NumberFormatException();
        }
      }
      catch (NumberFormatException ee) {
        startTimeField.getSecondsField().grabFocus();
        return;
      }
      // onStartChanged reads the whole time field, not only this sub-field.
      onStartChanged();
    }
    else if (e.getSource() == startTimeField.getSecondsField()) {
      int i;
      try {
        i = (int) Float.parseFloat(startTimeField.getSecondsField().getText());
        // Seconds must lie in 0 to 59 and milliseconds in 0 to 999; minutes only need to be
        // non-negative.
        if (i < 0 || i > 59) {
          throw new NumberFormatException();
        }
      }
      catch (NumberFormatException ee) {
        startTimeField.getMillisField().grabFocus();
        return;
      }
      onStartChanged();
    }
    else if (e.getSource() == startTimeField.getMillisField()) {
      int i;
      try {
        i = (int) Float.parseFloat(startTimeField.getMillisField().getText());
        if (i < 0 || i > 999) {
          throw new NumberFormatException();
        }
      }
      catch (NumberFormatException ee) {
        endTimeField.getMinutesField().grabFocus();
        return;
      }
      onStartChanged();
    }
    else if (e.getSource() == endTimeField.getMinutesField()) {
      int i;
      try {
        i = (int) Float.parseFloat(endTimeField.getMinutesField().getText());
        if (i < 0) {
          throw new NumberFormatException();
        }
      }
      catch (NumberFormatException ee) {
        endTimeField.getSecondsField().grabFocus();
        return;
      }
      onEndChanged();
    }
    else if (e.getSource() == endTimeField.getSecondsField()) {
      int i;
      try {
        i = (int) Float.parseFloat(endTimeField.getSecondsField().getText());
        if (i < 0 || i > 59) {
          throw new NumberFormatException();
        }
      }
      catch (NumberFormatException ee) {
        endTimeField.getMillisField().grabFocus();
        return;
      }
      onEndChanged();
    }
    else if (e.getSource() == endTimeField.getMillisField()) {
      int i;
      try {
        i = (int) Float.parseFloat(endTimeField.getMillisField().getText());
        if (i < 0 || i > 999) {
          throw new NumberFormatException();
        }
      }
      catch (NumberFormatException ee) {
        startTimeField.getMinutesField().grabFocus();
        return;
      }
      onEndChanged();
    }
  }

  // focus listener

  @Override
  public final void focusGained(FocusEvent e) {}

  /**
   * Validates a time sub-field when it loses focus, with the same ranges as actionPerformed but
   * reporting through message dialogs. Non-numeric input and out-of-range values show different
   * messages; both reset the field from startTime or endTime and pull focus back to the same
   * sub-field. Sources that match none of the six sub-fields, such as the spinner editors' text
   * fields, pass through with no effect.
   */
  @Override
  public final void focusLost(FocusEvent e) {
    if (e.getSource() == startTimeField.getMinutesField()) {
      int i;
      try {
        i = (int) Float.parseFloat(startTimeField.getMinutesField().getText());
      }
      catch (NumberFormatException ee) {
        JOptionPane.showMessageDialog(this,
                                      (new PackedTextDecoder(new long[]{
            4621516217206464912L, -3789488051729803675L, -47934386318585074L,
            4585001010767726598L, -1944513155571396303L})).toString(),
                                      (new PackedTextDecoder(new long[]{
            -8102490193662632132L, -8284051071418094799L})).toString(),
                                      JOptionPane.OK_OPTION);
        // setTime resets all three sub-fields of the start field, not only the one that failed.
        startTimeField.setTime(startTime);
        startTimeField.getMinutesField().grabFocus();
        return;
      }
      if (i < 0) {
        JOptionPane.showMessageDialog(this,
                                      (new PackedTextDecoder(new long[]{
            359454550303236897L, 7454375386531923977L, -2758498081841876722L,
            6085505374538571572L, -5050534405778290992L, -7105288788496023175L})).
                                      toString() +
                                      (new PackedTextDecoder(new long[]{
            8970396212771646749L, 7430060617092079360L})).toString(),
                                      (new PackedTextDecoder(new long[]{
            -8102490193662632132L, -8284051071418094799L})).toString(),
                                      JOptionPane.OK_OPTION);
        startTimeField.setTime(startTime);
        startTimeField.getMinutesField().grabFocus();
        return;
      }
      onStartChanged();
    }
    else if (e.getSource() == startTimeField.getSecondsField()) {
      int i;
      try {
        i = (int) Float.parseFloat(startTimeField.getSecondsField().getText());
      }
      catch (NumberFormatException ee) {
        JOptionPane.showMessageDialog(this,
                                      (new PackedTextDecoder(new long[]{
            4621516217206464912L, -3789488051729803675L, -47934386318585074L,
            4585001010767726598L, -1944513155571396303L})).toString(),
                                      (new PackedTextDecoder(new long[]{
            -8102490193662632132L, -8284051071418094799L})).toString(),
                                      JOptionPane.OK_OPTION);
        startTimeField.setTime(startTime);
        startTimeField.getSecondsField().grabFocus();
        return;
      }
      if (i < 0 || i > 59) {
        JOptionPane.showMessageDialog(
            this,
            (new PackedTextDecoder(new long[]{
              -2891446167834165162L, -3364215805774049922L,
              -2368843235417076167L, 1064910656560537586L,
              5994951973578721233L})).toString() +
              (new PackedTextDecoder(new long[]{
            7002307755091714237L, -5309958298429288351L})).toString() +
              (new PackedTextDecoder(new long[]{
            -6625432997839335330L, 3217670878470261883L})).toString() +
              (new PackedTextDecoder(new long[]{
            7641419895921495812L, -4711479287729956568L})).toString(),
            (new PackedTextDecoder(new long[]{
            -7444290975036344045L, -7673050108170682923L})).toString(),
            JOptionPane.OK_OPTION);
        startTimeField.setTime(startTime);
        startTimeField.getSecondsField().grabFocus();
        return;
      }
      onStartChanged();
    }
    else if (e.getSource() == startTimeField.getMillisField()) {
      int i;
      try {
        i = (int) Float.parseFloat(startTimeField.getMillisField().getText());
      }
      catch (NumberFormatException ee) {
        JOptionPane.showMessageDialog(this,
                                      (new PackedTextDecoder(new long[]{
            4621516217206464912L, -3789488051729803675L, -47934386318585074L,
            4585001010767726598L, -1944513155571396303L})).toString(),
                                      (new PackedTextDecoder(new long[]{
            -8102490193662632132L, -8284051071418094799L})).toString(),
                                      JOptionPane.OK_OPTION);
        startTimeField.setTime(startTime);
        startTimeField.getMillisField().grabFocus();
        return;
      }
      if (i < 0 || i > 999) {
        JOptionPane.showMessageDialog(
            this,
            (new PackedTextDecoder(new long[]{
            9191845249254713738L, 6228809604745875635L, 7974273303046324971L,
            1907437877086153947L, -7076282120522434888L})).toString() +
              (new PackedTextDecoder(new long[]{
            -5254493592831191307L, -7842766161914656123L})).toString() +
            (new PackedTextDecoder(new long[]{
            -4182074232442321109L, -2726742254793132000L})).toString() +
            (new PackedTextDecoder(new long[]{
            -2364235139873820192L, 2617846283054026504L})).toString(),
            (new PackedTextDecoder(new long[]{
            5208864747020475611L, -7542774599464620393L})).toString(),
            JOptionPane.OK_OPTION);
        startTimeField.setTime(startTime);
        startTimeField.getMillisField().grabFocus();
        return;
      }
      onStartChanged();
    }
    else if (e.getSource() == endTimeField.getMinutesField()) {
      int i;
      try {
        i = (int) Float.parseFloat(endTimeField.getMinutesField().getText());
      }
      catch (NumberFormatException ee) {
        JOptionPane.showMessageDialog(this,
                                      (new PackedTextDecoder(new long[]{
            4621516217206464912L, -3789488051729803675L, -47934386318585074L,
            4585001010767726598L, -1944513155571396303L})).toString(),
                                      (new PackedTextDecoder(new long[]{
            -8102490193662632132L, -8284051071418094799L})).toString(),
                                      JOptionPane.OK_OPTION);
        endTimeField.setTime(endTime);
        endTimeField.getMinutesField().grabFocus();
        return;
      }
      if (i < 0) {
        JOptionPane.showMessageDialog(this,
                                      (new PackedTextDecoder(new long[]{
            359454550303236897L, 7454375386531923977L, -2758498081841876722L,
            6085505374538571572L, -5050534405778290992L, -7105288788496023175L})).
                                      toString() +
                                      (new PackedTextDecoder(new long[]{
            8970396212771646749L, 7430060617092079360L})).toString(),
                                      (new PackedTextDecoder(new long[]{
            -8102490193662632132L, -8284051071418094799L})).toString(),
                                      JOptionPane.OK_OPTION);
        endTimeField.setTime(endTime);
        endTimeField.getMinutesField().grabFocus();
        return;
      }
      onEndChanged();
    }
    else if (e.getSource() == endTimeField.getSecondsField()) {
      int i;
      try {
        i = (int) Float.parseFloat(endTimeField.getSecondsField().getText());
      }
      catch (NumberFormatException ee) {
        JOptionPane.showMessageDialog(this,
                                      (new PackedTextDecoder(new long[]{
            4621516217206464912L, -3789488051729803675L, -47934386318585074L,
            4585001010767726598L, -1944513155571396303L})).toString(),
                                      (new PackedTextDecoder(new long[]{
            -8102490193662632132L, -8284051071418094799L})).toString(),
                                      JOptionPane.OK_OPTION);
        endTimeField.setTime(endTime);
        endTimeField.getSecondsField().grabFocus();
        return;
      }
      if (i < 0 || i > 59) {
        JOptionPane.showMessageDialog(
            this,
            (new PackedTextDecoder(new long[]{
              -2891446167834165162L, -3364215805774049922L,
              -2368843235417076167L, 1064910656560537586L,
              5994951973578721233L})).toString() +
              (new PackedTextDecoder(new long[]{
            7002307755091714237L, -5309958298429288351L})).toString() +
              (new PackedTextDecoder(new long[]{
            -6625432997839335330L, 3217670878470261883L})).toString() +
              (new PackedTextDecoder(new long[]{
            7641419895921495812L, -4711479287729956568L})).toString(),
            (new PackedTextDecoder(new long[]{
            -7444290975036344045L, -7673050108170682923L})).toString(),
            JOptionPane.OK_OPTION);
        endTimeField.setTime(endTime);
        endTimeField.getSecondsField().grabFocus();
        return;
      }
      onEndChanged();
    }
    else if (e.getSource() == endTimeField.getMillisField()) {
      int i;
      try {
        i = (int) Float.parseFloat(endTimeField.getMillisField().getText());
      }
      catch (NumberFormatException ee) {
        JOptionPane.showMessageDialog(this,
                                      (new PackedTextDecoder(new long[]{
            4621516217206464912L, -3789488051729803675L, -47934386318585074L,
            4585001010767726598L, -1944513155571396303L})).toString(),
                                      (new PackedTextDecoder(new long[]{
            -8102490193662632132L, -8284051071418094799L})).toString(),
                                      JOptionPane.OK_OPTION);
        endTimeField.setTime(endTime);
        endTimeField.getMillisField().grabFocus();
        return;
      }
      if (i < 0 || i > 999) {
        JOptionPane.showMessageDialog(
            this,
            (new PackedTextDecoder(new long[]{
              9191845249254713738L, 6228809604745875635L,
              7974273303046324971L, 1907437877086153947L,
              -7076282120522434888L})).toString() +
              (new PackedTextDecoder(new long[]{
            -5254493592831191307L, -7842766161914656123L})).toString() +
              (new PackedTextDecoder(new long[]{
            -4182074232442321109L, -2726742254793132000L})).toString() +
              (new PackedTextDecoder(new long[]{
            -2364235139873820192L, 2617846283054026504L})).toString(),
            (new PackedTextDecoder(new long[]{
            5208864747020475611L, -7542774599464620393L})).toString(),
            JOptionPane.OK_OPTION);
        endTimeField.setTime(endTime);
        endTimeField.getMillisField().grabFocus();
        return;
      }
      onEndChanged();
    }
  }

  // change listener

  @Override
  public final void stateChanged(ChangeEvent e) {
    // Keeps lowFrequency at least 1 below highFrequency by moving whichever spinner did not
    // change. Setting the other spinner fires this method again for that spinner; on that pass the
    // pair already meets the rule, so the recursion stops after one step.
    if (e.getSource() == lowFreqSpinner) {
      // If the spinner component itself holds focus, focus is handed to its editor's text field.
      if (lowFreqSpinner.hasFocus()) {
        ( (DefaultEditor) lowFreqSpinner.getEditor()).getTextField().
            grabFocus();
      }
      // Both values are re-read from the spinners on every change, so the fields reflect the
      // current pair before any adjustment.
      lowFrequency = (double) ( (Integer) lowFreqSpinner.getValue()).intValue();
      highFrequency = (double) ( (Integer) highFreqSpinner.getValue()).
          intValue();
      // Raising low to or above high pushes high to low + 1, e.g. low 1500 with high 1000 gives
      // high 1501. At the top, high is capped at half the sample rate and low is pulled back to
      // one below it, e.g. 22050 and 22049 at 44100 Hz.
      if (lowFrequency > highFrequency - 1) {
        highFrequency = lowFrequency + 1;
        if (highFrequency > source.getFormat().getSampleRate() / 2.0f) {
          highFrequency = source.getFormat().getSampleRate() / 2.0f;
          lowFrequency = highFrequency - 1;
          lowFreqSpinner.setValue(new Integer( (int) lowFrequency));
        }
        highFreqSpinner.setValue(new Integer( (int) highFrequency));
      }
    }
    else if (e.getSource() == highFreqSpinner) {
      if (highFreqSpinner.hasFocus()) {
        ( (DefaultEditor) highFreqSpinner.getEditor()).getTextField().
            grabFocus();
      }
      lowFrequency = (double) ( (Integer) lowFreqSpinner.getValue()).intValue();
      highFrequency = (double) ( (Integer) highFreqSpinner.getValue()).
          intValue();
      // Lowering high to or below low pulls low to high - 1, e.g. high 300 with low 500 gives low
      // 299.
      if (lowFrequency > highFrequency - 1) {
        lowFrequency = highFrequency - 1;
        if (lowFrequency < 0) {
          lowFrequency = 0;
          highFrequency = 1;
          highFreqSpinner.setValue(new Integer( (int) highFrequency));
        }
        lowFreqSpinner.setValue(new Integer( (int) lowFrequency));
      }
    }
    else if (e.getSource() == stepSpinner) {
      if (stepSpinner.hasFocus()) {
        ( (DefaultEditor) stepSpinner.getEditor()).getTextField().grabFocus();
      }
      // Read through Number because the step model holds Double values.
      stepSize = ( (Number) stepSpinner.getValue()).doubleValue();
    }
  }

  // misc

  private void onStartChanged() {
    // Converts the field's relative time into an absolute start and writes it back, then moves
    // endTime so the span stays between 0.1 and 5 seconds. Example: start 2.0 with end 1.0 gives
    // end 2.1; start 2.0 with end 8.0 gives end 7.0.
    startTime = source.getStartTime() + startTimeField.getTime();
    startTimeField.setTime(startTime - source.getStartTime());
    if (startTime + .1 > endTime) {
      endTime = startTime + .1;
      endTimeField.setTime(endTime - source.getStartTime());
    }
    if (startTime + 5 < endTime) {
      endTime = startTime + 5;
      endTimeField.setTime(endTime - source.getStartTime());
    }
  }

  /**
   * Mirror of onStartChanged: reads the absolute end and writes it back, then moves startTime,
   * never below 0, toward a span of 0.1 to 5 seconds. Example: end 10.0 with start 2.0 gives start
   * 5.0; end 3.0 with start 3.5 gives start 2.9.
   */
  private void onEndChanged() {
    endTime = source.getStartTime() + endTimeField.getTime();
    endTimeField.setTime(endTime - source.getStartTime());
    if (endTime - .1 < startTime) {
      startTime = Math.max(endTime - .1, 0.0);
      if (startTime < 0) {
        startTime = 0;
        endTime = .1;
        endTimeField.setTime(endTime - source.getStartTime());
      }
      // The adjusted start is written back so that the field shows the new startTime.
      startTimeField.setTime(startTime - source.getStartTime());
    }
    if (endTime - 5 > startTime) {
      startTime = Math.max(endTime - 5, 0.0);
      if (startTime < 0) {
        startTime = 0;
        endTime = 5;
        endTimeField.setTime(endTime - source.getStartTime());
      }
      startTimeField.setTime(startTime - source.getStartTime());
    }
  }
}
