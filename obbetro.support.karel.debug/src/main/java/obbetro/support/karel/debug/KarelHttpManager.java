/*
 * Keeps a process-wide singleton registry that maps each KarelHttpConnection to the program names
 * using it, so launches whose settings match share one connection. setHttpInstance reuses or
 * creates a connection, getHttpInstance finds one by program name, and terminateProgram removes a
 * name but keeps the connection registered.
 */
package obbetro.support.karel.debug;

import obbetro.support.karel.core.KarelPlugin;
import obbetro.support.karel.debug.kcl.KarelHttpConnection;
import obbetro.support.karel.debug.ui.LaunchKarelMainTab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class KarelHttpManager {

	private static KarelHttpManager httpManager = new KarelHttpManager();

	private static Map<KarelHttpConnection, ArrayList<String>> httpMaps = new HashMap<KarelHttpConnection, ArrayList<String>>();

	private KarelHttpManager(){
	}

	public static KarelHttpManager getInstance(){
		return httpManager;
	}

	public KarelHttpConnection setHttpInstance(ILaunchConfiguration config){

		try {
			// A launch without a target program registers the empty name.
			String prgname = config.getAttribute(LaunchKarelMainTab.ATTR_TARGET_PROGRAM, "");

			for(KarelHttpConnection http : this.httpMaps.keySet()){
				// Reuses the first connection whose checkHttpConfig accepts this config; HashMap
				// iteration order decides among several.
				if(http.checkHttpConfig(config)){
					List<String> prglist = this.httpMaps.get(http);
					if( prglist.indexOf(prgname) == -1 ){
						prglist.add(prgname);
					}
					return http;
				}
			}
			KarelHttpConnection newHttp = new KarelHttpConnection(config);
			ArrayList<String> prglist = new ArrayList<String>(Arrays.asList(new String[] {prgname}));
			this.httpMaps.put(newHttp,prglist);
			return newHttp;
		} catch (CoreException e1) {
			KarelPlugin.getDefault().logException(e1);
		}

		return null;
	}

	public KarelHttpConnection getHttpInstance(String prgname){
		if(this.httpMaps.size() <= 0) return null;
		for(KarelHttpConnection http : this.httpMaps.keySet()){
			List<String> prglist = this.httpMaps.get(http);
			// If the same name is listed under two connections, HashMap iteration order decides
			// which is returned.
			if( prglist.indexOf(prgname) != -1 ) return http;
		}
		return null;
	}

	public void terminateProgram(KarelHttpConnection http, String prgname){
		List<String> prglist = this.httpMaps.get(http);
		// The connection stays mapped even with an empty list, so a later matching launch can
		// reuse it.
		if(prglist.indexOf(prgname) != -1){
			prglist.remove(prgname);
		}
	}

}
