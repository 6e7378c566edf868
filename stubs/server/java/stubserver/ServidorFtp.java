// Stand-in for the recovery FTP server that recuperacion/RecuperacionDatos sends its zip to:
// Apache FtpServer with the one user and password that class logs in with, whose home folder
// holds the folder "recuperacion" it changes to and stores into.
package stubserver;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public final class ServidorFtp {

	public static final String USUARIO = "FTP_USER", CLAVE = "FTP_PASSWORD";

	private final FtpServer ftp;
	private final Listener escucha;
	private final File carpeta;

	private ServidorFtp(FtpServer ftp, Listener escucha, File carpeta) {
		this.ftp = ftp;
		this.escucha = escucha;
		this.carpeta = carpeta;
	}

	/** Starts on port (0: any free port); files stored in "recuperacion" land in home/recuperacion. */
	public static ServidorFtp start(int port, File home) throws FtpException {
		File carpeta = new File(home, "recuperacion");
		carpeta.mkdirs();
		FtpServerFactory f = new FtpServerFactory();
		ListenerFactory l = new ListenerFactory();
		l.setPort(port);
		Listener escucha = l.createListener();
		f.addListener("default", escucha);
		UserManager um = new PropertiesUserManagerFactory().createUserManager();
		BaseUser u = new BaseUser();
		u.setName(USUARIO);
		u.setPassword(CLAVE);
		u.setHomeDirectory(home.getAbsolutePath());
		u.setAuthorities(Collections.singletonList(new WritePermission()));
		um.save(u);
		f.setUserManager(um);
		FtpServer ftp = f.createServer();
		ftp.start();
		return new ServidorFtp(ftp, escucha, carpeta);
	}

	public int getPort() {
		return escucha.getPort();
	}

	/** The "recuperacion" folder the uploads land in. */
	public File getCarpeta() {
		return carpeta;
	}

	public void stop() {
		ftp.stop();
	}
}
