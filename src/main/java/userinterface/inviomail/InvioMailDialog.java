/*
 * Shows a modal Swing dialog that asks for optional free text, then emails one attached PDF to the
 * customer over SMTP using JavaMail. initialize stores the company, customer, documents and mail
 * settings, lays out the components by hand and shows the dialog. Because the dialog is modal,
 * that final setVisible call blocks the caller until the dialog is disposed. On OK, performAction
 * checks avviso, nota di credito, nota di debito and fattura in that order. The first non-null one
 * sets the subject, body footer, attachment name and confirmation text; if all four are null, the
 * mail is built as a list of unpaid items.
 */
package userinterface.inviomail;

import components.AvvisoFattura;
import components.Cliente;
import components.Ditta;
import components.Fattura;
import components.NotaDiCredito;
import components.NotaDiDebito;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.util.GregorianCalendar;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import utils.Utils;

public class InvioMailDialog extends JDialog implements ActionListener
{
	private static final long serialVersionUID=-8762164852760410154L;
	
	/**
	 * Owner passed to the constructor, used as the parent of the confirmation box in the four
	 * document cases.
	 */
	private JDialog dialog;
	private JScrollPane scrollPane;
	private JTextArea textArea;
	private JButton buttonOK;
	private JButton buttonAnnulla;
	
	// parametri invio mail
	private Ditta ditta;
	private Cliente cliente;
	private AvvisoFattura avviso_fattura;
	private NotaDiCredito nota_di_credito;
	private NotaDiDebito nota_di_debito;
	private Fattura fattura;
	private String file_path;
	private String smtp_server;
	private String mail_user;
	private String mail_password;
	private int mail_port;
	/**
	 * When true, SMTP uses an SSL socket factory on mail_port and turns on SMTP authentication;
	 * when false, neither property is set.
	 */
	private boolean mailSSL;
	
	public InvioMailDialog(JDialog owner)
	{
		// The third argument makes the dialog modal, which is why setVisible(true) at the end of
		// initialize does not return until dispose is called.
		super(owner,"Personal Invoicer Pro - Invio email",true);
		dialog=owner;
	}
	
	/**
	 * Must run once after construction, since it both stores the send parameters and shows the
	 * dialog. c must be non-null because its email is read at once for the label; d must also be
	 * non-null, since performAction reads it unconditionally.
	 */
	public void initialize(Ditta d,Cliente c,AvvisoFattura af,NotaDiCredito ndc,NotaDiDebito ndd,Fattura f,
						   String path,String smtp,String user,String password,int port,boolean ssl)
	{
		ditta=d;
		cliente=c;
		avviso_fattura=af;
		nota_di_credito=ndc;
		nota_di_debito=ndd;
		fattura=f;
		file_path=path;
		smtp_server=smtp;
		mail_user=user;
		mail_password=password;
		mail_port=port;
		mailSSL=ssl;
		
		Container contentPane=getContentPane();
		// With a null layout, nothing computes sizes or positions, so every component gets
		// explicit bounds and the content pane's preferred size is set by hand before pack.
		contentPane.setLayout(null);
	
		final int TEXTAREA_WIDTH=400;
		final int TEXTAREA_HEIGHT=200;
		
		JLabel labelInserireTesto=new JLabel("<html>L'email verrà inviata all'indirizzo <b>"+c.getEmail()+"</b>.<br>Testo da inserire nell'email (opzionale):</html>");
		textArea=new JTextArea();
		scrollPane=new JScrollPane(textArea);
		buttonOK=new JButton("OK");
		buttonOK.addActionListener(this);
		buttonAnnulla=new JButton("Annulla");
		buttonAnnulla.addActionListener(this);
		
		contentPane.add(labelInserireTesto);
		contentPane.add(scrollPane);
		contentPane.add(buttonOK);
		contentPane.add(buttonAnnulla);
		
		Dimension dimLabelInserireTesto=labelInserireTesto.getPreferredSize();
		Dimension dimButtonOK=buttonOK.getPreferredSize();
		Dimension dimButtonAnnulla=buttonAnnulla.getPreferredSize();
		
		labelInserireTesto.setBounds(10,10,dimLabelInserireTesto.width,dimLabelInserireTesto.height);
		// Each row is placed below the previous one with a 10 px gap. The panel width is the
		// scroll pane's right edge plus a 10 px margin: 10 + 400 + 10 = 420.
		scrollPane.setBounds(labelInserireTesto.getX(),labelInserireTesto.getY()+labelInserireTesto.getHeight()+10,TEXTAREA_WIDTH,TEXTAREA_HEIGHT);
		final int PANEL_WIDTH=scrollPane.getX()+scrollPane.getWidth()+10;
		// Only OK is centred; for a 50 px button, x = (420 - 50) / 2 = 185. Annulla then sits 5 px
		// to its right, so the pair as a whole is slightly right of centre.
		buttonOK.setBounds((PANEL_WIDTH-dimButtonOK.width)/2,scrollPane.getY()+scrollPane.getHeight()+10,dimButtonOK.width,dimButtonOK.height);
		buttonAnnulla.setBounds(buttonOK.getX()+buttonOK.getWidth()+5,buttonOK.getY(),dimButtonAnnulla.width,dimButtonAnnulla.height);
		// Height is the bottom of the button row plus a 10 px margin.
		final int PANEL_HEIGHT=buttonOK.getY()+buttonOK.getHeight()+10;
		
		contentPane.setPreferredSize(new Dimension(PANEL_WIDTH,PANEL_HEIGHT));
		
		// pack relies on the preferred size set just above; setVisible comes last because, being
		// modal, it blocks until the dialog closes.
		pack();
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setLocationRelativeTo(null);
		setResizable(false);
		getRootPane().setDefaultButton(buttonOK);
		setVisible(true);
	}
	
	/**
	 * Declares UnsupportedEncodingException because the InternetAddress constructors with a
	 * personal name can throw it when encoding that name.
	 */
	private void performAction(ActionEvent ae) throws MessagingException, UnsupportedEncodingException
	{
		Object eventSource=ae.getSource();
		if (eventSource.equals(buttonOK))
		{
			GregorianCalendar calNow=new GregorianCalendar();
			String email_from;
			// Fallback sender address, used when the company has no email set.
			if (Utils.isNullOrEmpty(ditta.getEmail())) email_from="noreply@noreply.com";
			else email_from=ditta.getEmail();
			
			Properties prop=new Properties();
			prop.put("mail.smtp.host",smtp_server);
			prop.put("mail.transport.protocol","smtp");
			// Makes JavaMail print the full SMTP conversation to the console on every send.
			prop.put("mail.debug","true");
			prop.put("mail.smtp.port",mail_port);
			if (mailSSL)
			{
				// The SSL socket factory is pointed at the same port used for plain SMTP, so the
				// configured port must accept an SSL connection from the start.
				prop.put("mail.smtp.socketFactory.port",mail_port);
				prop.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
				prop.put("mail.smtp.auth","true");
			}
				 
			InternetAddress addressFrom=new InternetAddress(email_from,ditta.getDenominazione());
			// No Authenticator is given; the user and password are supplied directly to
			// Transport.send instead.
			Session session=Session.getInstance(prop,null);
			
			// creo il messaggio
			Message msg=new MimeMessage(session);
			msg.setFrom(addressFrom);
			InternetAddress[] addressTo=new InternetAddress[1];
			// Exactly one TO recipient, the customer, with its denomination as the display name.
			addressTo[0]=new InternetAddress(cliente.getEmail(),cliente.getDenominazione());
			msg.setRecipients(Message.RecipientType.TO,addressTo);
			
			// oggetto
			if (avviso_fattura!=null) msg.setSubject("Avviso di fattura numero "+avviso_fattura.getNumero()+"/"+avviso_fattura.getAnno());
			else if (nota_di_credito!=null) msg.setSubject("Nota di credito numero "+nota_di_credito.getNumero()+"/"+nota_di_credito.getAnno());
			else if (nota_di_debito!=null) msg.setSubject("Nota di debito numero "+nota_di_debito.getNumero()+"/"+nota_di_debito.getAnno());
			else if (fattura!=null) msg.setSubject("Fattura numero "+fattura.getNumero()+"/"+fattura.getAnno());
			else msg.setSubject("Movimenti non ancora pagati a "+ditta.getDenominazione());
			
			// data invio
			msg.setSentDate(calNow.getTime());
			
			// costruzione del corpo della email
			Multipart multipart=new MimeMultipart();
			
			// testo della email
			BodyPart messageBodyPart1=new MimeBodyPart();
			String content;
			// Empty text adds no paragraph. Otherwise newlines become <br>, so "Salve\nGrazie"
			// becomes "<p>Salve<br>Grazie</p>" ahead of the grey footer.
			if (Utils.isNullOrEmpty(textArea.getText())) content="";
			else content="<p>"+textArea.getText().replace("\n","<br>")+"</p>";
			// The branch order matches the subject chain, so subject, footer, attachment name and
			// confirmation always describe the same document, even if more than one field is
			// non-null.
			if (avviso_fattura!=null)
				messageBodyPart1.setContent(content+
											"<hr style='color:gray'>"+
											"<p style='font-size:11px;color:gray'>"+
											"In allegato l'avviso di fattura numero "+avviso_fattura.getNumero()+"/"+avviso_fattura.getAnno()+" di "+ditta.getDenominazione()+".</p>"+
											"<p style='font-size:11px;color:gray'>"+
											"E-mail generata automaticamente da "+"Personal Invoicer Pro"+" ("+"http://www.software-site.example"+").</p>",
											"text/html");
			else if (nota_di_credito!=null)
				messageBodyPart1.setContent(content+
											"<hr style='color:gray'>"+
											"<p style='font-size:11px;color:gray'>"+
											"In allegato la nota di credito numero "+nota_di_credito.getNumero()+"/"+nota_di_credito.getAnno()+" di "+ditta.getDenominazione()+".</p>"+
											"<p style='font-size:11px;color:gray'>"+
											"E-mail generata automaticamente da "+"Personal Invoicer Pro"+" ("+"http://www.software-site.example"+").</p>",
											"text/html");
			else if (nota_di_debito!=null)
				messageBodyPart1.setContent(content+
											"<hr style='color:gray'>"+
											"<p style='font-size:11px;color:gray'>"+
											"In allegato la nota di debito numero "+nota_di_debito.getNumero()+"/"+nota_di_debito.getAnno()+" di "+ditta.getDenominazione()+".</p>"+
											"<p style='font-size:11px;color:gray'>"+
											"E-mail generata automaticamente da "+"Personal Invoicer Pro"+" ("+"http://www.software-site.example"+").</p>",
											"text/html");
			else if (fattura!=null)
				messageBodyPart1.setContent(content+
											"<hr style='color:gray'>"+
											"<p style='font-size:11px;color:gray'>"+
											"In allegato la fattura numero "+fattura.getNumero()+"/"+fattura.getAnno()+" di "+ditta.getDenominazione()+".</p>"+
											"<p style='font-size:11px;color:gray'>"+
											"E-mail generata automaticamente da "+"Personal Invoicer Pro"+" ("+"http://www.software-site.example"+").</p>",
											"text/html");
			else messageBodyPart1.setContent(content+
											 "<hr style='color:gray'>"+
											 "<p style='font-size:11px;color:gray'>"+
											 "In allegato i movimenti che risultano non ancora pagati a "+ditta.getDenominazione()+".</p>"+
											 "<p style='font-size:11px;color:gray'>"+
											 "E-mail generata automaticamente da "+"Personal Invoicer Pro"+" ("+"http://www.software-site.example"+").</p>",
											 "text/html");
			
			// allegato
			DataSource source=new FileDataSource(file_path);
			// FileDataSource only wraps file_path; the file is read when the message is written
			// out during send, so a missing file surfaces as an exception from Transport.send.
			BodyPart messageBodyPart2=new MimeBodyPart();
	        messageBodyPart2.setDataHandler(new DataHandler(source));
	        // The attachment name is built from the data, not from file_path. For a fattura with
	        // numero 7, the name is "Fattura_" + PI + "_7_" + anno + ".pdf".
	        if (avviso_fattura!=null) messageBodyPart2.setFileName("Avviso_Fattura_"+ditta.getPI()+"_"+avviso_fattura.getNumero()+"_"+avviso_fattura.getAnno()+".pdf");
	        else if (nota_di_credito!=null) messageBodyPart2.setFileName("Nota_Di_Credito_"+ditta.getPI()+"_"+nota_di_credito.getNumero()+"_"+nota_di_credito.getAnno()+".pdf");
	        else if (nota_di_debito!=null) messageBodyPart2.setFileName("Nota_Di_Debito_"+ditta.getPI()+"_"+nota_di_debito.getNumero()+"_"+nota_di_debito.getAnno()+".pdf");
	        else if (fattura!=null) messageBodyPart2.setFileName("Fattura_"+ditta.getPI()+"_"+fattura.getNumero()+"_"+fattura.getAnno()+".pdf");
	        else messageBodyPart2.setFileName("Movimenti_non_pagati_"+ditta.getPI()+"_"+cliente.getCF()+".pdf");
	            
	        // The HTML text part is added first and the file second, so mail clients show the text
	        // as the body and the PDF as the attachment.
	        multipart.addBodyPart(messageBodyPart1);
	        multipart.addBodyPart(messageBodyPart2);
			msg.setContent(multipart);
         
			// spedisco il messaggio
			Transport.send(msg,mail_user,mail_password);
			
			// Closing the dialog before the confirmation keeps the information box from appearing
			// on top of this modal window.
			dispose();
			if (avviso_fattura!=null)
				JOptionPane.showMessageDialog(dialog,
											  "Avviso di fattura inviato correttamente al cliente",
											  "Avviso di fattura inviato",
											  JOptionPane.INFORMATION_MESSAGE);
			else if (nota_di_credito!=null)
				JOptionPane.showMessageDialog(dialog,
											  "Nota di credito inviata correttamente al cliente",
											  "Nota di credito inviata",
											  JOptionPane.INFORMATION_MESSAGE);
			else if (nota_di_debito!=null)
				JOptionPane.showMessageDialog(dialog,
											  "Nota di debito inviata correttamente al cliente",
											  "Nota di debito inviata",
											  JOptionPane.INFORMATION_MESSAGE);
			else if (fattura!=null)
				JOptionPane.showMessageDialog(dialog,
											  "Fattura inviata correttamente al cliente",
											  "Fattura inviata",
											  JOptionPane.INFORMATION_MESSAGE);
			else JOptionPane.showMessageDialog(this,
											   "Estratto conto inviato correttamente al cliente",
											   "Estratto conto inviato",
											   JOptionPane.INFORMATION_MESSAGE);
		}
		else if (eventSource.equals(buttonAnnulla)) dispose();
	}

	/**
	 * Catches every exception from building or sending, including runtime ones. The error is
	 * reported with this dialog as parent, and the dialog is left open.
	 */
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		try
		{
			performAction(ae);
		}
		catch (Exception e)
		{
			Utils.showException(e,this);
		}
	}
}
