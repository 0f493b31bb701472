// Stand-in for the host program's part (a plain example, not the host): it creates a model's
// driver, gives it a Tracer, initializes it (from a properties file when one is named), makes
// ./data/download/ and runs one job against a device, printing the result or the error.
//
//   java standin.ConfigManager [-p PROPERTIES] MODEL ADDRESS ACTION [ARGS]
//   MODEL   420wl, 420awl, 520wl, 530AP or colubris (a CLI session only)
//   ACTION  scan [OPTION] | deploy FILE [OPTION] | hw | os | rom | reboot TIMEOUT-MS | cli COMMAND
//   OPTION  tftp (the default) or scp, alone or joined by '+' with notsupported and failedover
package standin;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.logger.Tracer;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.drivers.cfgmgr.CfgMgrDevDriverObj;
import com.hp.nis.drivers.cfgmgr.wireless.Cm420awl;
import com.hp.nis.drivers.cfgmgr.wireless.Cm420wl;
import com.hp.nis.drivers.cfgmgr.wireless.Cm520wl;
import com.hp.nis.drivers.cfgmgr.wireless.Cm530AP;
import com.hp.nis.drivers.cfgmgr.wireless.CmCliColubris;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Properties;

public class ConfigManager {
    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        if (args.length > 1 && args[0].equals("-p")) {
            try (Reader in = new FileReader(args[1])) {
                props.load(in);
            }
            args = Arrays.copyOfRange(args, 2, args.length);
        }
        if (args.length < 3) {
            System.err.println("usage: standin.ConfigManager [-p PROPERTIES] MODEL ADDRESS ACTION [ARGS]");
            System.exit(2);
        }
        Files.createDirectories(Paths.get(AccessPoint.DOWNLOAD_DIR));
        DevID devid = new DevID(InetAddress.getByName(args[1]), args[0]);
        devid.setCliParameters("admin", "admin", "admin", "admin", "admin");
        devid.setSnmpParameters("public", "private");
        try {
            System.out.println(run(args[0], devid, new PropertyDB(props), args[2],
                    Arrays.copyOfRange(args, 3, args.length)));
        } catch (CfgMgrException e) {
            System.out.println("error: " + e.getMessage());
            System.exit(1);
        }
    }

    static String run(String model, DevID devid, PropertyDB props, String action, String[] rest)
            throws CfgMgrException, IOException {
        if (model.equals("colubris")) {
            CmCliColubris cli = new CmCliColubris(devid, new Tracer(), props);
            cli.loginAuthenticate();
            return command(cli, rest);
        }
        CfgMgrDevDriverObj driver = model.equals("420wl") ? new Cm420wl()
                : model.startsWith("420awl") ? new Cm420awl()
                : model.equals("520wl") ? new Cm520wl()
                : model.equals("530AP") ? new Cm530AP() : null;
        if (driver == null) {
            throw new CfgMgrException("unknown model " + model);
        }
        driver.setTracer(new Tracer());
        driver.initialize(props);
        switch (action) {
            case "scan":
                return driver.getSwConfig(devid, option(rest.length > 0 ? rest[0] : "tftp"));
            case "deploy":
                Path file = Paths.get(rest[0]);
                Path local = Paths.get(AccessPoint.DOWNLOAD_DIR, file.getFileName().toString());
                if (!Files.exists(local) || !Files.isSameFile(file, local)) {
                    Files.copy(file, local, StandardCopyOption.REPLACE_EXISTING);
                }
                String config = new String(Files.readAllBytes(file));
                String oldAddress = devid.getIpAddress();
                String res = driver.sendConfig(devid, local.getFileName().toString(),
                        JCoreFramework.getLocalHost().getHostAddress(),
                        option(rest.length > 1 ? rest[1] : "tftp"));
                return res + "\naddress after deploy: " + driver.extractIpAddress(config, oldAddress);
            case "hw":
                return driver.getHwConfig(devid);
            case "os":
                return driver.getOsVersion(devid);
            case "rom":
                return driver.getRomVersion(devid);
            case "reboot":
                return "device ready: " + driver.waitForReboot(devid, Long.parseLong(rest[0]));
            case "cli":
                return command(driver.openSession(devid), rest);
            default:
                throw new CfgMgrException("unknown action " + action);
        }
    }

    /** Runs one command on a logged-in session, commits and logs out. */
    private static String command(AbstractDeviceCliSession cli, String[] words) throws CfgMgrException {
        try {
            return cli.sendCLICommand(String.join(" ", words)) + cli.commit();
        } finally {
            cli.logout();
        }
    }

    /** "tftp", "scp", or "scp" joined by '+' with "notsupported" and "failedover". */
    static long option(String text) throws CfgMgrException {
        long option = 0;
        for (String word : text.split("\\+")) {
            switch (word) {
                case "tftp":
                    option |= CfgMgrScpConstants.CFGMGR_TFTP_ONLY;
                    break;
                case "scp":
                    option |= CfgMgrScpConstants.CFGMGR_SCP_ONLY;
                    break;
                case "notsupported":
                    option |= CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED;
                    break;
                case "failedover":
                    option |= CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP;
                    break;
                default:
                    throw new CfgMgrException("unknown transfer option " + word);
            }
        }
        return option;
    }
}
