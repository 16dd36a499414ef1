/*
 * Samples the resource use of one Android app process: CPU share from /proc/<pid>/stat measured
 * against /proc/stat, memory through ActivityManager, and network bytes through TrafficStats or
 * the xt_qtaguid stats file. A target is chosen by start(selApp) or start(), which looks up the
 * process named by packageName; its pid, uid and label go into cSData. Each update() first copies
 * cSData into pSData and then refreshes CPU, memory and network, so getters in AVG and DIFF modes
 * compare the newest sample with the one before it. CPU percentages depend on curStat and lastStat
 * carried between calls.
 */
package com.ibm.rational.test.mobile.android.collector.iml;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.TrafficStats;
import android.os.Debug;

import com.ibm.rational.test.mobile.android.collector.iml.container.AppStat;
import com.ibm.rational.test.mobile.android.collector.iml.util.CMode;
import com.ibm.rational.test.mobile.android.collector.iml.util.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

public class AppDataCollector extends Collector{

	private ActivityManager aManager;
	private Context mContext;
	private DecimalFormat twoDForm;
	private BufferedReader readStream;
	/**
	 * Previous sample, overwritten from cSData at the start of every update(); the AVG and DIFF
	 * getters read it.
	 */
	private AppStat pSData;
	private AppStat cSData;
	/**
	 * Raw tick counters from the latest read (curStat) and the read before it (lastStat);
	 * updateCpu shifts curStat into lastStat before parsing new values.
	 */
	private CpuStat curStat;
	private CpuStat lastStat;
	/**
	 * Target process; updateMemory, updateNetworkStat and updateNetStatFromXt do nothing while it
	 * is null.
	 */
	private RunningAppProcessInfo dstProcessInfo;
	private String cpuArray[];
	private String statArray[];
	private String packageName;
	private String webAppName;

	public AppDataCollector(Context aCntxt) {
		mContext = aCntxt;
		aManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		pSData = new AppStat();
		cSData = new AppStat();
		curStat = new CpuStat();
		lastStat = new CpuStat();
		// Rounds CPU percentages to at most two decimals, e.g. 12.3456 becomes 12.35.
		this.twoDForm = new DecimalFormat("#.##");
	}

	public AppDataCollector(Context aCntxt,String packageName) {
		mContext = aCntxt;
		this.packageName=packageName;
		aManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		pSData = new AppStat();
		cSData = new AppStat();
		curStat = new CpuStat();
		lastStat = new CpuStat();
		this.twoDForm = new DecimalFormat("#.##");
	}

	public void setPackageName(String packageName){
		this.packageName=packageName;
	}

	public String getPackageName(){
		return this.packageName;
	}

	public void setWebAppName(String webAppName) {
		this.webAppName = webAppName;
	}

	@Override
	public void update() {

		// The copy must come first so pSData keeps the prior sample; updateCpu must run before
		// updateMemory because updateMemory reads curStat.vsize.
		pSData.set(cSData);
		updateCpu();
		updateMemory();
		updateNetworkStat();
	}

	public void updateTotalCpu() {
		try {
			// Own reader, so the caller's readStream is not replaced
			BufferedReader cpuStream = new BufferedReader(new FileReader("/proc/stat"));
			// The first line of /proc/stat is the aggregate cpu line; the loop skips the label at
			// index 0 and sums every counter, e.g. "cpu 100 0 50 800" gives 950.
			cpuArray = cpuStream.readLine().split("\\s+", 11);
			curStat.cpu_total_time = 0;
			for (int i = 1; i < cpuArray.length; i++) {
				curStat.cpu_total_time += Long.parseLong(cpuArray[i]);
			}
			cpuStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateCpu() {
		try {
			String procFile = "/proc/" + cSData.pid + "/stat";
			readStream = new BufferedReader(new FileReader(procFile));			
			// curStat is copied into lastStat before it is overwritten, so the differences below
			// span exactly one call interval.
			statArray = readStream.readLine().split("\\s+", 55);
			lastStat.update(curStat);
			// A parse failure is dropped silently, leaving curStat with whatever fields were
			// already set and the previous cpu_total_time.
			try{
				curStat.utime = Integer.parseInt(statArray[13]); //14
				curStat.stime = Integer.parseInt(statArray[14]); //15
				curStat.cutime = Integer.parseInt(statArray[15]); //16
				curStat.cstime = Integer.parseInt(statArray[16]); //17
				curStat.vsize = Long.parseLong(statArray[22]); //23
				curStat.rss = Long.parseLong(statArray[23]); //24
				// Total CPU time is read right after the process fields so both readings come from
				// nearly the same moment.
				updateTotalCpu();
			}catch(Exception e){}

			double total_time_diff = curStat.cpu_total_time - lastStat.cpu_total_time;
			if (CommonUtil.DBG) {
				System.out.println(" total_time_diff " + total_time_diff);
				System.out.println("curStat: " + curStat);
				System.out.println("lastStat: " + lastStat);
			}

			// Example: if utime+cutime grew from 40 to 55 ticks while total time grew by 300, user
			// usage is 15 / 300 * 100 = 5.0 percent.
			cSData.uCpuUsage = ((curStat.utime + curStat.cutime) - (lastStat.utime + lastStat.cutime)) / total_time_diff * 100.0;
			cSData.sCpuUsage = ((curStat.stime + curStat.cstime) - (lastStat.stime + lastStat.cstime)) / total_time_diff * 100.0;
			cSData.uCpuUsage = Double.valueOf(twoDForm.format(cSData.uCpuUsage));
			cSData.sCpuUsage = Double.valueOf(twoDForm.format(cSData.sCpuUsage));			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (readStream != null)
					readStream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Scans running processes for one whose name equals the trimmed packageName; on a match it
	 * stores the process and copies pid, uid and label (webAppName overrides the label). With no
	 * match the previous dstProcessInfo is returned unchanged, and an exception for one process is
	 * printed while the scan goes on.
	 */
	public RunningAppProcessInfo updateProcesInfo() {

		RunningAppProcessInfo processInfo = null;

		List<RunningAppProcessInfo> processes = aManager.getRunningAppProcesses();

		for (Iterator<RunningAppProcessInfo> iterator = processes.iterator(); iterator.hasNext();) {

			processInfo = iterator.next();
			try {
				if (processInfo.processName.equals(packageName.trim())) {
					dstProcessInfo = processInfo;
					cSData.pid = processInfo.pid;
					cSData.uid = processInfo.uid;
					PackageManager pm = mContext.getPackageManager();
					ApplicationInfo aInfo = pm.getApplicationInfo(processInfo.processName, PackageManager.GET_META_DATA);
					cSData.appName = (webAppName != null) ? webAppName : pm.getApplicationLabel(aInfo).toString();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dstProcessInfo;
	}

	public int getPid() {
		return cSData.pid;
	}

	public String getAppName() {
		return cSData.appName;
	}
	public int getUid() {
		return cSData.uid;
	}

	@SuppressLint("NewApi")
	public void updateNetworkStat() {
		if (dstProcessInfo != null) {
			// These are cumulative byte counts for the uid since boot; they are stored only when
			// both are supported.
			long totalRx= TrafficStats.getUidRxBytes(dstProcessInfo.uid);
			long totalTx= TrafficStats.getUidTxBytes(dstProcessInfo.uid);
			if(totalRx != TrafficStats.UNSUPPORTED && totalTx != TrafficStats.UNSUPPORTED) {				
				cSData.cTotalRxBytes=totalRx;
				cSData.cTotalTxBytes=totalTx;
			}
			// Converts bytes to KB, e.g. 2048 becomes 2.0.
			cSData.cTotalRxBytes = cSData.cTotalRxBytes / 1024.0; //KB
			cSData.cTotalTxBytes = cSData.cTotalTxBytes / 1024.0; //KB
		}
	}

	/**
	 * Copies source to target one byte at a time. Read or write errors are ignored, so target may
	 * end up partial or empty. Each stream is closed on its own.
	 */
	static public void copyFile(File source, File target) {
		InputStream in = null;
		OutputStream out = null;

		try {

			in = new FileInputStream(source);
			out = new FileOutputStream(target);

			int c;
			while ((c = in.read()) != -1)
				out.write(c);
		}
		catch (IOException e) {

		}
		finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();}
				catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Copies the per-pid xt_qtaguid stats file into the app's private file "tempXtUID", reads the
	 * copy while skipping the header line, and sums byte and packet counts over every line whose
	 * uid column matches the target. Totals are reset to zero first and stay in bytes, not KB; the
	 * temporary copy is deleted in the finally block.
	 */
	public void updateNetStatFromXt() {
		readStream = null;
		File tempCopy = null;
		if (dstProcessInfo != null) {
			try {
				String file = "/proc/" + dstProcessInfo.pid + "/net/xt_qtaguid/stats";

				// Copy the stats file to a temporary file and read the copy
				String temp = mContext.getApplicationContext().getFileStreamPath("tempXtUID").toString();
				File in = new File(file);
				tempCopy = new File(temp);

				copyFile(in, tempCopy);

				readStream = new BufferedReader(new FileReader(tempCopy));
				readStream.readLine(); // ignore first line
				String s;
				cSData.cTotalRxBytes = 0;
				cSData.cTotalTxBytes = 0;
				cSData.cTotalRxPackets = 0;
				cSData.cTotalTxPackets = 0;

				s = readStream.readLine();
				while (s!=null) {
					// Columns used: index 3 is the uid, 5 and 6 are received bytes and packets, 7
					// and 8 are sent bytes and packets; e.g. two lines for the uid with 100 and
					// 300 received bytes add up to 400.
					String[] xtArr = s.trim().split("[ ]+");

					if (Integer.parseInt(xtArr[3]) == dstProcessInfo.uid) {							
						try {
							cSData.cTotalRxBytes += Long.parseLong(xtArr[5]);
							cSData.cTotalRxPackets += Long.parseLong(xtArr[6]);
							cSData.cTotalTxBytes += Long.parseLong(xtArr[7]);
							cSData.cTotalTxPackets += Long.parseLong(xtArr[8]);
						}catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					s = readStream.readLine();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try{
					if (readStream != null)
						readStream.close();
					tempCopy.delete();
				}catch(IOException e1){
					System.out.println("could not close /proc/net/xt_qtaguid/stats");
				}
			}
		}
	}

	private void updateMemory() {
		if (dstProcessInfo != null) {
			// getProcessMemoryInfo takes an array of pids and returns one entry per pid, so index
			// 0 belongs to the target.
			int pid[] = new int[1];
			pid[0] = dstProcessInfo.pid;
			Debug.MemoryInfo mInfo[] = aManager.getProcessMemoryInfo(pid);
			Debug.MemoryInfo memoryInfo = mInfo[0];

			cSData.pPSSSize = memoryInfo.getTotalPss();
			// Total PSS is reported in KB, so dividing by 1024 gives MB, e.g. 20480 becomes 20.0.
			cSData.pHeapSize = cSData.pPSSSize/1024.0;
			cSData.pVirtMemorySize = curStat.vsize/CommonUtil.MB_FACTOR;
		}
	}

	// Alternative to updateMemory: sums the values from /proc/<pid>/smaps
	public void readFromSmaps() {

		// Sums the Pss, Private_Dirty and Private_Clean values over every mapping; splitting with
		// limit 3 yields label, number and unit.
		int tPss = 0, pDirty = 0, pClean = 0;
		readStream = null;
		String x = null;
		try {
			readStream = new BufferedReader(new FileReader("/proc/" + dstProcessInfo.pid + "/smaps"));
			String[] smapArr;

			x = readStream.readLine();
			while (x!=null) {

				if(x.startsWith("Pss:")) {
					smapArr=x.split("[ ]+", 3);
					tPss += Integer.parseInt(smapArr[1]);
				}

				//Other way to calculate
				if(x.startsWith("Private_Dirty:")) {
					smapArr=x.split("[ ]+", 3);
					pDirty += Integer.parseInt(smapArr[1]);
				}

				if(x.startsWith("Private_Clean:")) {
					smapArr=x.split("[ ]+", 3);
					pClean += Integer.parseInt(smapArr[1]);
				}
				x = readStream.readLine();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (readStream != null)
					readStream.close();
			} catch (IOException e) {
			}
		}
		// Integer division truncates before storing, e.g. 2047 KB becomes 1.
		cSData.pPSSSize=tPss/1024; // Pss in MB	
		cSData.pHeapSize = (pDirty+pClean)/1024;
	}

	public double getUCpuUsage() {
		return cSData.uCpuUsage;
	}

	public double getSCpuUsage() {
		return cSData.sCpuUsage;
	}

	@Override
	public double getHeapSize() {
		return cSData.pHeapSize;
	}

	/**
	 * SNAPSHOT returns the current value, AVG the mean of the current and previous samples, DIFF
	 * their difference; any other mode, null included, falls back to the mean.
	 */
	@Override
	public double getVirtMemUsed(CMode aMode) {

		if (aMode == CMode.SNAPSHOT)
			return cSData.pVirtMemorySize;
		else if (aMode == CMode.AVG) {
			return (cSData.pVirtMemorySize + pSData.pVirtMemorySize) / 2;
		}
		else if (aMode == CMode.DIFF) {
			return cSData.pVirtMemorySize - pSData.pVirtMemorySize;
		}
		return (cSData.pVirtMemorySize + pSData.pVirtMemorySize) / 2;
	}

	/**
	 * Returns pHeapSize, which updateMemory fills with total PSS in MB; the modes act as in
	 * getVirtMemUsed.
	 */
	public double getPSSSize(CMode aMode) {

		if (aMode == CMode.SNAPSHOT)
			return cSData.pHeapSize;
		else if (aMode == CMode.AVG) {
			return (cSData.pHeapSize + pSData.pHeapSize) / 2;
		}
		else if (aMode == CMode.DIFF) {
			return cSData.pHeapSize - pSData.pHeapSize;
		}
		return (cSData.pHeapSize + pSData.pHeapSize) / 2;
	}

	public void setSampling(int aSampleCount, int aSamplePeriod) {
		// Writes into sampleStat inherited from Collector.
		sampleStat.totalSamples = aSampleCount;
		sampleStat.samplePeriod = aSamplePeriod;
	}

	public AppStat getData() {
		return cSData;
	}

	/**
	 * Binds the given process directly instead of searching by package name; with null the earlier
	 * target stays but timers and the sample counter are still reset.
	 */
	public void start(RunningAppProcessInfo selApp) {

		if (selApp != null) {
			this.dstProcessInfo = selApp;
			cSData.pid = selApp.pid;
			cSData.uid = selApp.uid;
			PackageManager pm = mContext.getPackageManager();
			try {
				ApplicationInfo aInfo = pm.getApplicationInfo(selApp.processName, PackageManager.GET_META_DATA);
				cSData.appName = (webAppName != null) ? webAppName : pm.getApplicationLabel(aInfo).toString();
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}					
		}
		timeStat.setZero();
		sampleStat.curSample = 1;
		timeStat.startTime = System.currentTimeMillis();
	}

	public void start()
	{
		// Looks up the target from packageName, so setPackageName or the two-argument constructor
		// must have set it.
		updateProcesInfo();
		timeStat.setZero();
		sampleStat.curSample = 1;
		timeStat.startTime = System.currentTimeMillis();	
	}

	public double getTotalRxBytes(CMode aMode) {

		// samplingPeriod is in ms, so 2500 gives 2.5 seconds
		double samSec = samplingPeriod /1000.0;

		if (aMode == CMode.SNAPSHOT)
			return cSData.cTotalRxBytes;
		else if (aMode == CMode.AVG) {
			// Here AVG is a rate, the byte change per second, e.g. a change of 500 KB over a 2500
			// ms period gives 200 KB per second; any other mode returns the snapshot.
			return (cSData.cTotalRxBytes - pSData.cTotalRxBytes)/samSec;
		}
		else if (aMode == CMode.DIFF) {
			return cSData.cTotalRxBytes-pSData.cTotalRxBytes;			
		}
		return cSData.cTotalRxBytes;
	}

	/**
	 * Works like getTotalRxBytes for sent bytes, with AVG as the change per second of the sampling
	 * period.
	 */
	public double getTotalTxBytes(CMode aMode) {
		double samSec = samplingPeriod /1000.0;

		if (aMode == CMode.SNAPSHOT)
			return cSData.cTotalTxBytes;
		else if (aMode == CMode.AVG) {
			return (cSData.cTotalTxBytes - pSData.cTotalTxBytes) / samSec;
		}
		else if (aMode == CMode.DIFF) {
			return cSData.cTotalTxBytes-pSData.cTotalTxBytes;			
		}
		return cSData.cTotalTxBytes;
	}

	public long getTotalRxPackets() {
		return cSData.cTotalRxPackets;
	}

	public long getTotalTxPackets() {
		return cSData.cTotalTxPackets;
	}
	@Override
	public void stop() {
	}
}
