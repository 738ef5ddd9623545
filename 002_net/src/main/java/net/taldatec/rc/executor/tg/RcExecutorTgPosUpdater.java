package net.taldatec.rc.executor.tg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import net.taldatec.rc.executor.IRcExecutor;
import net.taldatec.rc.executor.RcExecutorUtils;
import net.taldatec.rc.executor.beans.RcFile;

/**
 * Installs the POS update and reads the Tomcat context descriptors of the installed POS.
 */
public class RcExecutorTgPosUpdater {

	public static class PosConfig {

		public static enum ConfigType {
			POS_SATELLITE_SERVICE,
			OTHER
		}

		private final String fileName;
		private final ConfigType configType;

		public PosConfig(final String fileName, final ConfigType configType) {
			this.fileName = fileName;
			this.configType = configType;
		}

		public String getFileName() {
			return fileName;
		}

		public ConfigType getConfigType() {
			return configType;
		}
	}

	/**
	 * One PosConfig per context descriptor (*.xml) in directory; a name starting with "possat" is
	 * the POS satellite service.
	 */
	public static Collection<PosConfig> loadPosConfigs(final IRcExecutor executor, final String directory) throws IOException {
		final Collection<PosConfig> configs = new ArrayList<>();
		for (final RcFile file : executor.listFiles(directory)) {
			final String name = file.getName().toLowerCase();
			if (file.isDirectory() == false && name.endsWith(".xml") == true) {
				configs.add(new PosConfig(file.getName(), name.startsWith("possat") ? PosConfig.ConfigType.POS_SATELLITE_SERVICE
						: PosConfig.ConfigType.OTHER));
			}
		}
		return configs;
	}

	/**
	 * Unpacks update.pos from ${catalina.base}/update/mibetix/pos, a zip of the files under
	 * directory/pos, into directory/pos. A missing update is an IOException.
	 */
	public static void execute(final IRcExecutor executor, final String directory) throws IOException {
		final String updateFile = new File(System.getProperty("catalina.base"), "update/mibetix/pos/update.pos").getAbsolutePath();
		if (executor.existsFile(updateFile) == false) {
			throw new IOException("no update: " + updateFile);
		}
		RcExecutorUtils.createDirectoriesIfNoExists(executor, directory + "/pos");
		executor.unzipFile(updateFile, directory + "/pos");
	}
}
