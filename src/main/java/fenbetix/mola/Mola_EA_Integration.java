/*
 * A Swing window lets the user pick a transformation library jar and an EA project file, then runs
 * the conversion chain over both. initComponents builds the form and wires each button to a
 * private handler. The two browse handlers store the chosen files in transfLibrary and eapFile and
 * show only their names in the text fields. The Transform handler needs both files set, then
 * passes them to EAConverterImpl.ExecuteTransformation together with the status label, which that
 * call updates as it runs. main creates and shows the window on the event dispatch thread.
 */
package fenbetix.mola;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileNameExtensionFilter;

import fenbetix.mola.ea.EAConverterImpl;

public class Mola_EA_Integration extends javax.swing.JFrame {

    /**
     * Set only when the user approves a choice in the library chooser and null until then;
     * Transform refuses to run while it is null, and text typed into transfTxtField is never read
     * back into it.
     */
    private File transfLibrary = null;
    /**
     * Same rule as transfLibrary but for the .eap file: only the EA chooser sets it, and Transform
     * checks it second.
     */
    private File eapFile = null;
    
    /** Creates new form Mola_EA_Integration */
    public Mola_EA_Integration() 
    {
        initComponents();       
    }

    
    /**
     * Must run before the frame is shown, since every component field stays null until this method
     * assigns it; it creates the widgets, attaches listeners, lays out the panel and finally sets
     * size and position.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        mainPanel = new javax.swing.JPanel();
        transfTxtField = new javax.swing.JTextField();
        eaFileTxtField = new javax.swing.JTextField();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        browseTransfBtn = new javax.swing.JButton();
        browseEABtn = new javax.swing.JButton();
        transformBtn = new javax.swing.JButton();
        cancelBtn = new javax.swing.JButton();
        statusBar = new javax.swing.JPanel();
        statusBarLabel = new javax.swing.JLabel();

        // Closing the window ends the whole JVM, while the Cancel button only disposes the frame.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("MOLA EA Integration");
        mainPanel.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jLabel1.setText("Transformation library");

        jLabel2.setText("EA file");

        browseTransfBtn.setText("...");
        // Each anonymous listener only forwards the event to a named private handler, so the
        // behaviour can be changed there.
        browseTransfBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browseTransfBtnActionPerformed(evt);
            }
        });

        browseEABtn.setText("...");
        browseEABtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browseEABtnActionPerformed(evt);
            }
        });

        transformBtn.setLabel("Transform");
        transformBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                transformBtnActionPerformed(evt);
            }
        });

        cancelBtn.setLabel("Cancel");
        cancelBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelBtnActionPerformed(evt);
            }
        });

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        // Horizontally, both labels and text fields share one left column after a 19 pixel margin
        // and the browse buttons form a column beside the fields; the fields prefer 225 pixels but
        // may stretch to Short.MAX_VALUE, so extra width goes to them, and a second row holds
        // Transform and a fixed 75 pixel wide Cancel.
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addGap(19, 19, 19)
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel2)
                    .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jLabel1)
                        .addGroup(mainPanelLayout.createSequentialGroup()
                            .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(transfTxtField, GroupLayout.DEFAULT_SIZE, 225, Short.MAX_VALUE)
                                .addComponent(eaFileTxtField, GroupLayout.DEFAULT_SIZE, 225, Short.MAX_VALUE))
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(browseEABtn, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(browseTransfBtn, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))))
                .addGap(35, 35, 35))
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addGap(57, 57, 57)
                .addComponent(transformBtn)
                .addGap(46, 46, 46)
                .addComponent(cancelBtn, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(71, Short.MAX_VALUE))
        );
        // Vertically, each label sits above its field and button row, the rows are baseline
        // aligned, and the gap before the Transform/Cancel row is at least 30 pixels and absorbs
        // any extra height.
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(browseTransfBtn)
                    .addComponent(transfTxtField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(jLabel2)
                .addGap(3, 3, 3)
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(eaFileTxtField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(browseEABtn))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 30, Short.MAX_VALUE)
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelBtn)
                    .addComponent(transformBtn))
                .addGap(21, 21, 21))
        );

        getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

        statusBar.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        // A single space rather than empty text gives the label one line of height, so the status
        // bar shows before any message is written.
        statusBarLabel.setText(" ");
        statusBar.add(statusBarLabel);

        getContentPane().add(statusBar, java.awt.BorderLayout.SOUTH);

        // For a 1920 by 1080 screen the 350 by 250 window is placed at x = (1920 - 350) / 2 = 785
        // and y = (1080 - 250) / 2 = 415.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the window on the screen.
        setBounds((screenSize.width-350)/2, (screenSize.height-250)/2, 350, 250);
    }//GEN-END:initComponents

    private void browseTransfBtnActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_browseTransfBtnActionPerformed
        try
        {
            // The chooser opens in a transformations folder under the canonical working directory;
            // getCanonicalPath can throw, and any exception here is printed and leaves the earlier
            // selection unchanged.
            File f = new File(new File(".").getCanonicalPath() + "/transformations");
            JFileChooser chooser = new JFileChooser();
            // Only jar files are listed by default.
            FileNameExtensionFilter filter = new FileNameExtensionFilter("MOLA files", "jar", "JAR");
            chooser.setFileFilter(filter);
            chooser.setCurrentDirectory(f);
            int returnVal = chooser.showOpenDialog(null);
            // Cancelling or closing the dialog returns early, so the previous file and its
            // displayed name are kept.
            if (returnVal != JFileChooser.APPROVE_OPTION) return;
            transfLibrary = chooser.getSelectedFile();
            transfTxtField.setText(transfLibrary.getName());
        } catch (Exception e) {e.printStackTrace();}
    }//GEN-LAST:event_browseTransfBtnActionPerformed

    private void browseEABtnActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_browseEABtnActionPerformed
        try
        {
            // The EA chooser starts in the same transformations folder but lists only .eap files.
            File f = new File(new File(".").getCanonicalPath() + "/transformations");
            JFileChooser chooser = new JFileChooser();
            FileNameExtensionFilter filter = new FileNameExtensionFilter("EA files", "eap", "EAP");
            chooser.setFileFilter(filter);
            chooser.setCurrentDirectory(f);
            int returnVal = chooser.showOpenDialog(null);
            if (returnVal != JFileChooser.APPROVE_OPTION) return;
            eapFile = chooser.getSelectedFile();
            eaFileTxtField.setText(eapFile.getName());
        } catch (Exception e) {e.printStackTrace();}
    }//GEN-LAST:event_browseEABtnActionPerformed
    
    /**
     * Runs the whole chain synchronously inside the button handler, so it returns only after every
     * stage and dialog of the converter has finished; the library is checked first, so with both
     * files missing only the library error appears.
     */
    private void transformBtnActionPerformed(java.awt.event.ActionEvent evt) 
    {
    	if (transfLibrary == null)
    	{
    		JOptionPane.showMessageDialog(null, "Invalid transformation library!", "Error", JOptionPane.ERROR_MESSAGE);
    		return;
    	}
    	if (eapFile == null)
    	{
    		JOptionPane.showMessageDialog(null, "Invalid .eap file!", "Error", JOptionPane.ERROR_MESSAGE);
    		return;
    	}
    	// The converter overwrites this text with its own stage messages while it runs.
    	statusBarLabel.setText("Execute transformation ...");
    	// On failure the converter has already written its own message into the label, so only the
    	// error dialog is added here.
    	if (EAConverterImpl.ExecuteTransformation(eapFile, transfLibrary, null, statusBarLabel)) 
    	{
    		JOptionPane.showMessageDialog(null, "Transformation completed!", "Transformation", JOptionPane.INFORMATION_MESSAGE);
    		// Replaces the converter's final status text with this one.
    		statusBarLabel.setText("Transformation completed");
    	} 
    	else 
    	{
    		JOptionPane.showMessageDialog(null, "Problems occurred during transformation!", "Transformation", JOptionPane.ERROR_MESSAGE);
    	}
    }

    private void cancelBtnActionPerformed(java.awt.event.ActionEvent evt) 
    {
    	// dispose closes the window without going through the default close operation set in
    	// initComponents.
    	dispose();
    }
    
    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) 
    {
        // Swing components should be built on the event dispatch thread, so construction is queued
        // there instead of running on the main thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new Mola_EA_Integration().setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton browseEABtn;
    private JButton browseTransfBtn;
    private JButton cancelBtn;
    private JTextField eaFileTxtField;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel mainPanel;
    private JPanel statusBar;
    /**
     * Passed to the converter, which writes each stage's progress and any failure message into it.
     */
    private JLabel statusBarLabel;
    private JTextField transfTxtField;
    private JButton transformBtn;
    // End of variables declaration//GEN-END:variables
    
}
