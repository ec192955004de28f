/*
 * Shows a modal dialog, owned by the JOptionPane root frame, that gathers the database connection
 * values and hands them to the tool's PCD accessor. The constructor needs an initialized tool
 * because it asks the accessor at once whether it can already connect; only if it cannot is the
 * JDBC form added. In the form, host, port and schema are substituted into a read-only URL
 * template, a non-empty URL enables Connect, and Connect passes driver, URL, user and password to
 * initPlFactory. Save and upload move the Schema, Host, Port and User values through the tool's
 * stored properties. Each component is created lazily on its first getter call and reused
 * afterwards.
 */
package com.torberel.portal.pcd.admintools;

import com.torberel.portal.pcd.pl.PlRuntimeException;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Input form for the DB connection parameters.
 */
public class InitDialog extends JDialog {

    private static final long serialVersionUID = 1L;

	/**
	 * Applied in setVisible each time the form is shown, overriding whatever size the layout would
	 * choose.
	 */
	private static final Dimension SIZE = new Dimension(500, 280);

    private JPanel jdbcPanel = null;
    private JLabel driverLabel = null;
    private JTextField driver = null;
    private JLabel userLabel = null;
    private JTextField user = null;
    private JLabel pwLabel = null;
    private JPasswordField password = null;
    private JLabel urlTemplateLabel = null;
    private JTextField urlTemplate = null;
    private JLabel urlLabel = null;
    private JTextField url = null;
    private JPanel buttonPanel = null;
    private JButton generateUrl = null;
    private JButton connect = null;
    private JButton cancel = null;
    private JLabel hostLabel = null;
    private JTextField host = null;
    private JLabel portLabel = null;
    private JTextField port = null;
    private JLabel nameLabel = null;
    private JTextField dbName = null;
    private JButton uploadButton = null;
    private JButton saveButton = null;
    /**
     * Supplies the PCD accessor, the config defaults for the form and the stored connection values
     * that save and upload use.
     */
    final AbstractAdminTool tool;

	/**
	 * Creates a new <code>InitDialog</code> with a database
	 * connection dialog.
	 */
	public InitDialog(AbstractAdminTool tool) {
		super(JOptionPane.getRootFrame(), true);
        this.tool = tool;
        this.initialize();
	}

	private void initialize() {
		this.setTitle("Connect to Database");
		this.setContentPane(this.getMainPanel());
		// When the accessor already can connect, the JDBC form is never added and the content pane
		// stays an empty panel; setVisible then connects without showing anything.
		if (!this.tool.getPcdAccessor().canConnect()) {
			this.getMainPanel().add(this.getJdbcPanel());
		}
		// Driver and URL template come only from config, with no default, and their fields are
		// read-only, so changing them means editing the config file; host defaults to localhost,
		// and port and user default to empty.
		Properties props = this.tool.getConfigProperties();
		this.getDriver().setText(props.getProperty("Pcd.Pl.JdbcDriver"));
		this.getHost().setText(props.getProperty("DefaultHost", "localhost"));
		this.getPort().setText(props.getProperty("DefaultPort", ""));
		this.getUser().setText(props.getProperty("Pcd.Pl.DatabaseUser", ""));
		this.getUrlTemplate().setText(props.getProperty("Pcd.Pl.JdbcUrlTemplate"));
	}

	private javax.swing.JPanel mainPanel;

    /**
	 * This method initializes jdbcPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJdbcPanel() {
		// Labels go in column 0 and fields in column 1, whose weightx of 1.0 and fill BOTH let the
		// fields take the spare width. Rows from 1 down are driver, schema, host, port, user,
		// password, URL template and URL. The button panel sits in row 9 and spans both columns.
		if (jdbcPanel == null) {
			GridBagConstraints constraints24 = new GridBagConstraints();
			constraints24.fill = GridBagConstraints.BOTH;
			constraints24.gridy = 2;
			constraints24.weightx = 1.0;
			constraints24.anchor = GridBagConstraints.WEST;
			constraints24.gridx = 1;
			GridBagConstraints constraints23 = new GridBagConstraints();
			constraints23.gridx = 0;
			constraints23.anchor = GridBagConstraints.WEST;
			constraints23.gridy = 2;
			nameLabel = new JLabel();
			nameLabel.setText("Schema Name");
			GridBagConstraints constraints22 = new GridBagConstraints();
			constraints22.fill = GridBagConstraints.BOTH;
			constraints22.gridy = 4;
			constraints22.weightx = 1.0;
			constraints22.anchor = GridBagConstraints.WEST;
			constraints22.gridx = 1;
			GridBagConstraints constraints21 = new GridBagConstraints();
			constraints21.gridx = 0;
			constraints21.anchor = GridBagConstraints.WEST;
			constraints21.gridy = 4;
			portLabel = new JLabel();
			portLabel.setText("Database Host Port");
			GridBagConstraints constraints20 = new GridBagConstraints();
			constraints20.fill = GridBagConstraints.BOTH;
			constraints20.gridy = 3;
			constraints20.weightx = 1.0;
			constraints20.anchor = GridBagConstraints.WEST;
			constraints20.gridx = 1;
			GridBagConstraints constraints19 = new GridBagConstraints();
			constraints19.gridx = 0;
			constraints19.anchor = GridBagConstraints.WEST;
			constraints19.gridy = 3;
			hostLabel = new JLabel();
			hostLabel.setText("Database Host");
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridwidth = 2;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.gridy = 9;
			GridBagConstraints constraints18 = new GridBagConstraints();
			constraints18.fill = GridBagConstraints.BOTH;
			constraints18.gridy = 8;
			constraints18.weightx = 1.0;
			constraints18.anchor = GridBagConstraints.WEST;
			constraints18.gridx = 1;
			GridBagConstraints constraints17 = new GridBagConstraints();
			constraints17.gridx = 0;
			constraints17.anchor = GridBagConstraints.WEST;
			constraints17.gridy = 8;
			urlLabel = new JLabel();
			urlLabel.setText("JDBC URL");
			GridBagConstraints constraints16 = new GridBagConstraints();
			constraints16.fill = GridBagConstraints.BOTH;
			constraints16.gridy = 7;
			constraints16.weightx = 1.0;
			constraints16.anchor = GridBagConstraints.WEST;
			constraints16.gridx = 1;
			GridBagConstraints constraints15 = new GridBagConstraints();
			constraints15.gridx = 0;
			constraints15.anchor = GridBagConstraints.WEST;
			constraints15.gridy = 7;
			urlTemplateLabel = new JLabel();
			urlTemplateLabel.setText("JDBC URL Template");
			GridBagConstraints constraints14 = new GridBagConstraints();
			constraints14.fill = GridBagConstraints.BOTH;
			constraints14.gridy = 6;
			constraints14.weightx = 1.0;
			constraints14.anchor = GridBagConstraints.WEST;
			constraints14.gridx = 1;
			GridBagConstraints constraints13 = new GridBagConstraints();
			constraints13.gridx = 0;
			constraints13.anchor = GridBagConstraints.WEST;
			constraints13.gridy = 6;
			pwLabel = new JLabel();
			pwLabel.setText("Database Password");
			GridBagConstraints constraints12 = new GridBagConstraints();
			constraints12.fill = GridBagConstraints.BOTH;
			constraints12.gridy = 5;
			constraints12.weightx = 1.0;
			constraints12.anchor = GridBagConstraints.WEST;
			constraints12.gridx = 1;
			GridBagConstraints constraints11 = new GridBagConstraints();
			constraints11.gridx = 0;
			constraints11.anchor = GridBagConstraints.WEST;
			constraints11.gridy = 5;
			userLabel = new JLabel();
			userLabel.setText("Database User");
			GridBagConstraints constraints10 = new GridBagConstraints();
			constraints10.fill = GridBagConstraints.BOTH;
			constraints10.gridy = 1;
			constraints10.weightx = 1.0;
			constraints10.anchor = GridBagConstraints.WEST;
			constraints10.gridx = 1;
			GridBagConstraints constraints1 = new GridBagConstraints();
			constraints1.gridx = 0;
			constraints1.anchor = GridBagConstraints.WEST;
			constraints1.gridy = 1;
			driverLabel = new JLabel();
			driverLabel.setText("Database Driver");
			jdbcPanel = new JPanel();
			jdbcPanel.setLayout(new GridBagLayout());
			jdbcPanel.add(driverLabel, constraints1);
			jdbcPanel.add(this.getDriver(), constraints10);
			jdbcPanel.add(userLabel, constraints11);
			jdbcPanel.add(this.getUser(), constraints12);
			jdbcPanel.add(pwLabel, constraints13);
			jdbcPanel.add(this.getPassword(), constraints14);
			jdbcPanel.add(urlTemplateLabel, constraints15);
			jdbcPanel.add(this.getUrlTemplate(), constraints16);
			jdbcPanel.add(urlLabel, constraints17);
			jdbcPanel.add(this.getUrl(), constraints18);
			jdbcPanel.add(this.getButtonPanel(), constraints);
			jdbcPanel.add(hostLabel, constraints19);
			jdbcPanel.add(this.getHost(), constraints20);
			jdbcPanel.add(portLabel, constraints21);
			jdbcPanel.add(this.getPort(), constraints22);
			jdbcPanel.add(nameLabel, constraints23);
			jdbcPanel.add(this.getDbName(), constraints24);
		}
		return jdbcPanel;
	}

	/**
	 * This method initializes driver
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getDriver() {
		if (driver == null) {
			driver = new JTextField();
			driver.setEditable(false);
		}
		return driver;
	}

	/**
	 * This method initializes user
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getUser() {
		if (user == null) {
			user = new JTextField();
		}
		return user;
	}

	/**
	 * This method initializes password
	 *
	 * @return javax.swing.JPasswordField
	 */
	private JPasswordField getPassword() {
		if (password == null) {
			password = new JPasswordField();
		}
		return password;
	}

	/**
	 * This method initializes urlTemplate
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getUrlTemplate() {
		if (urlTemplate == null) {
			urlTemplate = new JTextField();
			urlTemplate.setEditable(false);
		}
		return urlTemplate;
	}

	/**
	 * This method initializes url
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getUrl() {
		if (url == null) {
			url = new JTextField();
			// All three events recompute the same test, so Connect tracks the URL text: typing one
			// character enables it and clearing the field disables it again.
			url.getDocument().addDocumentListener(new DocumentListener() {
				public void removeUpdate(DocumentEvent e) {
					InitDialog.this.getConnect().setEnabled(e.getDocument().getLength()>0);
				}
				public void insertUpdate(DocumentEvent e) {
					InitDialog.this.getConnect().setEnabled(e.getDocument().getLength()>0);
				}
				public void changedUpdate(DocumentEvent e) {
					InitDialog.this.getConnect().setEnabled(e.getDocument().getLength()>0);
				}
			});
		}
		return url;
	}

	/**
	 * This method initializes buttonPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			GridBagConstraints constraints3 = new GridBagConstraints();
			constraints3.gridx = 4;
			GridBagConstraints constraints2 = new GridBagConstraints();
			constraints2.gridx = 3;
			constraints2.gridy = 0;
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new GridBagLayout());
			buttonPanel.add(this.getUploadButton(), new GridBagConstraints());
			buttonPanel.add(this.getGenerateUrl(), new GridBagConstraints());
			buttonPanel.add(this.getConnect(), new GridBagConstraints());
			buttonPanel.add(this.getCancel(), constraints3);
			buttonPanel.add(this.getSaveButton(), constraints2);
		}
		return buttonPanel;
	}

	/**
	 * This method initializes generateUrl
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getGenerateUrl() {
		if (generateUrl == null) {
			generateUrl = new JButton();
			generateUrl.setIcon(AbstractAdminTool.generateIcon);
			generateUrl.setText("JDBC URL");
			generateUrl.setMargin(new Insets(0, 0, 0, 0));
			generateUrl.setToolTipText("Generate JDBC URL");
			generateUrl.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Host and schema are required, while port is optional and its placeholder is
					// dropped when empty.
					if (InitDialog.this.getDbName().getText().length() == 0 || InitDialog.this.getHost().getText().length() == 0) {
						JOptionPane.showMessageDialog(InitDialog.this, "Please provide a Database Host and Schema Name");
					} else {
						String genUrl = InitDialog.this.getUrlTemplate().getText();
						genUrl = genUrl.replace("<name>", InitDialog.this.getDbName().getText());
						genUrl = genUrl.replace("<host>", InitDialog.this.getHost().getText());
						if (InitDialog.this.getPort().getText().length() > 0) {
							genUrl = genUrl.replace("<:port>", ":" + InitDialog.this.getPort().getText());
						} else {
							genUrl = genUrl.replace("<:port>", "");
						}
						// Setting the text fires the URL document listener, which is what enables
						// Connect.
						InitDialog.this.getUrl().setText(genUrl);
					}
				}
			});
		}
		return generateUrl;
	}

	/**
	 * This method initializes connect
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getConnect() {
		if (connect == null) {
			connect = new JButton();
			connect.setIcon(AbstractAdminTool.connectedIcon);
			connect.setMargin(new Insets(0, 0, 0, 0));
			// Starts disabled because the URL is empty until the user types one or generates it.
			connect.setEnabled(false);
			connect.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					try {
						// Reads the user and password fields directly rather than through their
						// getters; the JDBC panel has created them by the time this button can be
						// pressed. The password char array is turned into a String for the call.
						InitDialog.this.tool.getPcdAccessor().initPlFactory(InitDialog.this.getDriver().getText(), InitDialog.this.getUrl().getText(), InitDialog.this.user.getText(), new String(InitDialog.this.password.getPassword()));
						// Runs only when the call returned without throwing, and it goes through
						// the overridden setVisible below.
						InitDialog.this.setVisible(false);
					} catch (RuntimeException e) {
						// Any runtime failure is shown in a message box and the dialog stays open,
						// so the user can correct the values and retry.
						JOptionPane.showMessageDialog(InitDialog.this, e.getMessage());
						e.printStackTrace();
					}
				}
			});
		}
		return connect;
	}

	/**
	 * This method initializes cancel
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getCancel() {
		if (cancel == null) {
			cancel = new JButton();
			cancel.setIcon(AbstractAdminTool.cancelIcon);
			cancel.setMargin(new Insets(0, 0, 0, 0));
			cancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// This also goes through the override, so if the accessor reports that it can
					// connect at this point, a connection attempt is made instead of a plain hide.
					InitDialog.this.setVisible(false);
				}
			});
		}
		return cancel;
	}

	@Override
	public void setVisible(boolean visible) {
		if (this.tool.getPcdAccessor().canConnect()) {
			try {
                this.tool.messageOut("Connecting to database...");
                this.tool.getPcdAccessor().initPlFactory();
            } catch (PlRuntimeException e) {
                JOptionPane.showMessageDialog(this, e.getMessage());
				e.printStackTrace();
            } catch (RuntimeException e) {
				JOptionPane.showMessageDialog(this, e.getMessage());
				e.printStackTrace();
			} finally {
				this.tool.messageOut("Connected");
			}
		} else {
			this.setSize(SIZE);
			// Because the dialog is modal, showing it blocks the caller until Connect or Cancel
			// hides it again.
			super.setVisible(visible);
		}
	}

	/**
	 * This method initializes host
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getHost() {
		if (host == null) {
			host = new JTextField();
		}
		return host;
	}
	/**
	 * This method initializes port
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getPort() {
		if (port == null) {
			port = new JTextField();
		}
		return port;
	}
	/**
	 * This method initializes dbName
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getDbName() {
		if (dbName == null) {
			dbName = new JTextField();
		}
		return dbName;
	}
	/**
	 * This method initializes uploadButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getUploadButton() {
		if (uploadButton == null) {
			uploadButton = new JButton();
			uploadButton.setIcon(AbstractAdminTool.uploadIcon);
			uploadButton.setMargin(new Insets(0, 0, 0, 0));
			uploadButton.setToolTipText("Load Connection Properties");
			uploadButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Only the four keys that the save button writes are read; a field whose key
					// is absent keeps its current text.
					Properties props = InitDialog.this.tool.getStoredProperties();
					InitDialog.this.getDbName().setText(props.getProperty("Schema", InitDialog.this.getDbName().getText()));
					InitDialog.this.getHost().setText(props.getProperty("Host", InitDialog.this.getHost().getText()));
					InitDialog.this.getPort().setText(props.getProperty("Port", InitDialog.this.getPort().getText()));
					InitDialog.this.getUser().setText(props.getProperty("User", InitDialog.this.getUser().getText()));
				}
			});
		}
		return uploadButton;
	}
	/**
	 * This method initializes saveButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getSaveButton() {
		if (saveButton == null) {
			saveButton = new JButton();
			saveButton.setIcon(AbstractAdminTool.saveIcon);
			saveButton.setMargin(new Insets(0, 0, 0, 0));
			saveButton.setToolTipText("Save connection properties");
			saveButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Driver, URL and password are not saved, so after an upload the password must
					// be typed again and the URL regenerated.
					Properties props = new Properties();
					props.put("Schema", InitDialog.this.getDbName().getText());
					props.put("Host", InitDialog.this.getHost().getText());
					props.put("Port", InitDialog.this.getPort().getText());
					props.put("User", InitDialog.this.getUser().getText());
					try {
						// Writes connect.properties beside the tool's config file and makes these
						// values the ones the upload button returns next.
						InitDialog.this.tool.putStoredProperties(props);
					} catch (Exception e1) {
						JOptionPane.showMessageDialog(InitDialog.this, "Could not save the properties: " + e1.getMessage());
					}
				}
			});
		}
		return saveButton;
	}

	/**
	 * This method initializes mainPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			// FlowLayout keeps the JDBC panel at its preferred size inside the fixed dialog size.
			mainPanel.setLayout(new FlowLayout());
		}
		return mainPanel;
	}
}
