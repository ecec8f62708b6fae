/*
 * Keeps one process-wide, in-memory table of quests keyed by id, saves it to a private serialized
 * file and restores it from that file, and answers queries over it. getInstance creates the
 * instance on the first call and loads the stored table before returning it; changes reach disk
 * only when save is called. Every instance method is synchronized and hands out Quest or
 * RouteQuest copies rather than the stored objects, except remove. Availability counts and
 * uncompleted-only copies test both each quest's own completed flag and the separate
 * CompletedQuests store. Two static helpers sort a quest table by distance and check a digit
 * string against a fixed table of numeric ranges.
 */
package com.bralatro.mcc.api.quest;

import android.content.Context;
import android.location.Location;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class Quests {

	/**
	 * Name of the private file shared by save and load; load only reads a file with this exact
	 * name, so renaming it leaves earlier saved quests unread.
	 */
	private static final String QUESTS_FILENAME = "quests.ser";
	public static final String QUESTS_REFRESHED_ACTION = "com.bralatro.mcc.api.quest.QUESTS_REFRESHED_ACTION";
	public static final String QUESTS_UPDATED_ACTION = "com.bralatro.mcc.api.quest.QUESTS_UPDATED_ACTION";

	/**
	 * Created lazily inside the class lock of the static synchronized getInstance, so concurrent
	 * first calls build and load only one instance.
	 */
	private static Quests mInstance = null;
	
	/**
	 * Each row is an inclusive low and high bound. isMsisdnInWhitelist scans the rows in order and
	 * accepts on the first match, so row order and overlapping rows do not change its result. The
	 * bounds have 11 digits, which exceeds the int range, so they must stay long literals.
	 */
	private static final long[][] VALID_MISISDN_RANGES = {
		{79005550000L, 79005559999L},
		{79006110000L, 79006199999L},
		{79007000000L, 79007499999L},
		{79009000000L, 79009009999L},
		{79011800000L, 79011899999L},
		{79012020000L, 79012029999L},
		{79014000000L, 79014099999L},
		{79014200000L, 79014299999L},
		{79014610000L, 79014619999L},
		{79014640000L, 79014649999L},
		{79014700000L, 79014709999L},
		{79015000000L, 79015999999L},
		{79017000000L, 79017999999L},
		{79019000000L, 79019099999L},
		{79019820000L, 79019829999L},
		{79019830000L, 79019839999L},
		{79030000000L, 79030199999L},
		{79031000000L, 79031999999L},
		{79032000000L, 79032999999L},
		{79033630000L, 79033639999L},
		{79035000000L, 79035999999L},
		{79036100000L, 79036299999L},
		{79036600000L, 79036899999L},
		{79037000000L, 79037999999L},
		{79039600000L, 79039799999L},
		{79055000000L, 79055999999L},
		{79057000000L, 79057999999L},
		{79060000000L, 79060999999L},
		{79067000000L, 79067999999L},
		{79091500000L, 79091699999L},
		{79096200000L, 79096999999L},
		{79099000000L, 79099999999L},
		{79100000000L, 79100059999L},
		{79100080000L, 79100099999L},
		{79100130000L, 79100139999L},
		{79100150000L, 79100159999L},
		{79100190000L, 79100199999L},
		{79100480000L, 79100509999L},
		{79100810000L, 79100899999L},
		{79104000000L, 79104999999L},
		{79150000000L, 79154999999L},
		{79160000000L, 79169999999L},
		{79175000000L, 79175999999L},
		{79191000000L, 79191099999L},
		{79191390000L, 79191399999L},
		{79194100000L, 79194119999L},
		{79197200000L, 79197299999L},
		{79197600000L, 79197799999L},
		{79197840000L, 79197849999L},
		{79197860000L, 79197869999L},
		{79199600000L, 79199699999L},
		{79199700000L, 79199709999L},
		{79199900000L, 79199999999L},
		{79250000000L, 79256969999L},
		{79257000000L, 79259209999L},
		{79259220000L, 79259489999L},
		{79259600000L, 79259619999L},
		{79259670000L, 79259709999L},
		{79259740000L, 79259749999L},
		{79259850000L, 79259859999L},
		{79259910000L, 79259919999L},
		{79259970000L, 79259999999L},
		{79260000000L, 79269999999L},
		{79295000000L, 79296999999L},
		{79299000000L, 79299999999L},
		{79360000000L, 79360009999L},
		{79366000000L, 79366009999L},
		{79367770000L, 79367779999L},
		{79411000000L, 79411004999L},
		{79418100000L, 79418104999L},
		{79580680000L, 79580879999L},
		{79581000000L, 79581009999L},
		{79581110000L, 79581119999L},
		{79581120000L, 79581129999L},
		{79582975000L, 79582977999L},
		{79582980000L, 79582999999L},
		{79583000000L, 79583139999L},
		{79583348000L, 79583775999L},
		{79583896000L, 79583899999L},
		{79584499000L, 79584499999L},
		{79584600000L, 79584999999L},
		{79585000000L, 79585079999L},
		{79585170000L, 79585179999L},
		{79585190000L, 79585199999L},
		{79585200000L, 79585209999L},
		{79585230000L, 79585239999L},
		{79585240000L, 79585279999L},
		{79585340000L, 79585349999L},
		{79585350000L, 79585359999L},
		{79585368000L, 79585368999L},
		{79585369000L, 79585369999L},
		{79585370300L, 79585370499L},
		{79585371000L, 79585371999L},
		{79585374100L, 79585376034L},
		{79585385000L, 79585385999L},
		{79585386000L, 79585386999L},
		{79585387000L, 79585389999L},
		{79585411150L, 79585411159L},
		{79585550000L, 79585559999L},
		{79585770000L, 79585779999L},
		{79585810000L, 79585839999L},
		{79585920000L, 79585929999L},
		{79586300000L, 79586444999L},
		{79586650000L, 79586651999L},
		{79587000000L, 79587699999L},
		{79588800000L, 79588809999L},
		{79588880000L, 79588889999L},
		{79588900000L, 79588999999L},
		{79589000000L, 79589999999L},
		{79623600000L, 79623699999L},
		{79629000000L, 79629999999L},
		{79636000000L, 79636999999L},
		{79637100000L, 79637139999L},
		{79637140000L, 79637199999L},
		{79637200000L, 79637299999L},
		{79637500000L, 79637509999L},
		{79637510000L, 79637599999L},
		{79637600000L, 79637899999L},
		{79639200000L, 79639299999L},
		{79639600000L, 79639799999L},
		{79639900000L, 79639999999L},
		{79645000000L, 79645399999L},
		{79645500000L, 79645999999L},
		{79646200000L, 79646499999L},
		{79647000000L, 79647299999L},
		{79647600000L, 79647699999L},
		{79647700000L, 79647999999L},
		{79651000000L, 79651999999L},
		{79652000000L, 79652499999L},
		{79652500000L, 79654499999L},
		{79660000000L, 79660999999L},
		{79661000000L, 79661999999L},
		{79663000000L, 79663999999L},
		{79670000000L, 79672999999L},
		{79680000000L, 79680999999L},
		{79683100000L, 79689999999L},
		{79690000000L, 79690089999L},
		{79690100000L, 79692849999L},
		{79693000000L, 79693499999L},
		{79696800000L, 79696999999L},
		{79702340000L, 79702349999L},
		{79772500000L, 79779999999L},
		{79850000000L, 79850999999L},
		{79851000000L, 79852192999L},
		{79852200000L, 79853199999L},
		{79853300000L, 79853699999L},
		{79853800000L, 79854929999L},
		{79855000000L, 79855999999L},
		{79856000000L, 79856009999L},
		{79856040000L, 79856049999L},
		{79856100000L, 79856399999L},
		{79856400000L, 79856499999L},
		{79856550000L, 79856551999L},
		{79856600000L, 79856699999L},
		{79856800000L, 79856999999L},
		{79857000000L, 79857009999L},
		{79857040000L, 79857049999L},
		{79857100000L, 79857199999L},
		{79857200000L, 79857299999L},
		{79857300000L, 79857599999L},
		{79857600000L, 79858999999L},
		{79859040000L, 79859049999L},
		{79859050000L, 79859059999L},
		{79859060000L, 79859099999L},
		{79859100000L, 79859299999L},
		{79859500000L, 79859599999L},
		{79859600000L, 79859799999L},
		{79859800000L, 79859839999L},
		{79859850000L, 79859859999L},
		{79859860000L, 79859869999L},
		{79859870000L, 79859889999L},
		{79859900000L, 79859999999L},
		{79911100000L, 79911199999L},
		{79955500000L, 79955599999L},
		{79971000000L, 79971009999L},
		{79971010000L, 79971019999L},
		{79971020000L, 79971029999L},
		{79971030000L, 79971039999L},
		{79971040000L, 79971049999L},
		{79971050000L, 79971059999L},
		{79971060000L, 79971069999L},
		{79971070000L, 79971079999L},
		{79971080000L, 79971089999L},
		{79971090000L, 79971099999L},
		{79971100000L, 79971109999L},
		{79971110000L, 79971119999L},
		{79971120000L, 79971129999L},
		{79971130000L, 79971139999L},
		{79971140000L, 79971149999L},
		{79971150000L, 79971159999L},
		{79971160000L, 79971169999L},
		{79971170000L, 79971179999L},
		{79971180000L, 79971189999L},
		{79971190000L, 79971199999L},
		{79971200000L, 79971209999L},
		{79971210000L, 79971219999L},
		{79971220000L, 79971229999L},
		{79971230000L, 79971239999L},
		{79971240000L, 79971249999L},
		{79971250000L, 79971259999L},
		{79971260000L, 79971269999L},
		{79971270000L, 79971279999L},
		{79971280000L, 79971289999L},
		{79971290000L, 79971299999L},
		{79971300000L, 79971309999L},
		{79971310000L, 79971319999L},
		{79971320000L, 79971329999L},
		{79971330000L, 79971339999L},
		{79971340000L, 79971349999L},
		{79971350000L, 79971359999L},
		{79971360000L, 79971369999L},
		{79971370000L, 79971379999L},
		{79971380000L, 79971389999L},
		{79971390000L, 79971399999L},
		{79971400000L, 79971409999L},
		{79971410000L, 79971419999L},
		{79971420000L, 79971429999L},
		{79971430000L, 79971439999L},
		{79971440000L, 79971449999L},
		{79971450000L, 79971459999L},
		{79971460000L, 79971469999L},
		{79971470000L, 79971479999L},
		{79971480000L, 79971489999L},
		{79971490000L, 79971499999L},
		{79971500000L, 79971509999L},
		{79971510000L, 79971519999L},
		{79971520000L, 79971529999L},
		{79971530000L, 79971539999L},
		{79971540000L, 79971549999L},
		{79971550000L, 79971559999L},
		{79971560000L, 79971569999L},
		{79971570000L, 79971579999L},
		{79971580000L, 79971589999L},
		{79971590000L, 79971599999L},
		{79971600000L, 79971609999L},
		{79971610000L, 79971619999L},
		{79971620000L, 79971629999L},
		{79971630000L, 79971639999L},
		{79971640000L, 79971649999L},
		{79971650000L, 79971659999L},
		{79971660000L, 79971669999L},
		{79971670000L, 79971679999L},
		{79971680000L, 79971689999L},
		{79971690000L, 79971699999L},
		{79971710000L, 79971719999L},
		{79971720000L, 79971729999L},
		{79971730000L, 79971739999L},
		{79971740000L, 79971749999L},
		{79971750000L, 79971759999L},
		{79971760000L, 79971769999L},
		{79971770000L, 79971779999L},
		{79971780000L, 79971789999L},
		{79971790000L, 79971799999L},
		{79971800000L, 79971809999L},
		{79971810000L, 79971819999L},
		{79971820000L, 79971829999L},
		{79971830000L, 79971839999L},
		{79971840000L, 79971849999L},
		{79971850000L, 79971859999L},
		{79971860000L, 79971869999L},
		{79971870000L, 79971879999L},
		{79971880000L, 79971889999L},
		{79971890000L, 79971899999L},
		{79971900000L, 79971909999L},
		{79971910000L, 79971919999L},
		{79971920000L, 79971929999L},
		{79971930000L, 79971939999L},
		{79971940000L, 79971949999L},
		{79971950000L, 79971959999L},
		{79971960000L, 79971969999L},
		{79971970000L, 79971979999L},
		{79971980000L, 79971989999L},
		{79971990000L, 79971999999L},
		{79976000000L, 79976009999L},
		{79976010000L, 79976019999L},
		{79976020000L, 79976029999L},
		{79976030000L, 79976039999L},
		{79976040000L, 79976049999L},
		{79976050000L, 79976059999L},
		{79976060000L, 79976069999L},
		{79976070000L, 79976079999L},
		{79976080000L, 79976089999L},
		{79976090000L, 79976099999L},
		{79976100000L, 79976109999L},
		{79976110000L, 79976119999L},
		{79976120000L, 79976129999L},
		{79976130000L, 79976139999L},
		{79976140000L, 79976149999L},
		{79976150000L, 79976159999L},
		{79976160000L, 79976169999L},
		{79976170000L, 79976179999L},
		{79976180000L, 79976189999L},
		{79976190000L, 79976199999L},
		{79976200000L, 79976209999L},
		{79976210000L, 79976219999L},
		{79976220000L, 79976229999L},
		{79976230000L, 79976239999L},
		{79976240000L, 79976249999L},
		{79976250000L, 79976259999L},
		{79976260000L, 79976269999L},
		{79976270000L, 79976279999L},
		{79976280000L, 79976289999L},
		{79976290000L, 79976299999L},
		{79976300000L, 79976309999L},
		{79976310000L, 79976319999L},
		{79976320000L, 79976329999L},
		{79976330000L, 79976339999L},
		{79976340000L, 79976349999L},
		{79976350000L, 79976359999L},
		{79976360000L, 79976369999L},
		{79976370000L, 79976379999L},
		{79976380000L, 79976389999L},
		{79976390000L, 79976399999L},
		{79976400000L, 79976409999L},
		{79976410000L, 79976419999L},
		{79976420000L, 79976429999L},
		{79976430000L, 79976439999L},
		{79976440000L, 79976449999L},
		{79976450000L, 79976459999L},
		{79976460000L, 79976469999L},
		{79976470000L, 79976479999L},
		{79976480000L, 79976489999L},
		{79976490000L, 79976499999L},
		{79976510000L, 79976519999L},
		{79976520000L, 79976529999L},
		{79976530000L, 79976539999L},
		{79976540000L, 79976549999L},
		{79976550000L, 79976559999L},
		{79976560000L, 79976569999L},
		{79976570000L, 79976579999L},
		{79976580000L, 79976589999L},
		{79976590000L, 79976599999L},
		{79976600000L, 79976609999L},
		{79976610000L, 79976619999L},
		{79976620000L, 79976629999L},
		{79976630000L, 79976639999L},
		{79976640000L, 79976649999L},
		{79976650000L, 79976659999L},
		{79976660000L, 79976669999L},
		{79976670000L, 79976679999L},
		{79976680000L, 79976689999L},
		{79976690000L, 79976699999L},
		{79976710000L, 79976719999L},
		{79976720000L, 79976729999L},
		{79976730000L, 79976739999L},
		{79976740000L, 79976749999L},
		{79976750000L, 79976759999L},
		{79976760000L, 79976769999L},
		{79976770000L, 79976779999L},
		{79976780000L, 79976789999L},
		{79976790000L, 79976799999L},
		{79976800000L, 79976809999L},
		{79976810000L, 79976819999L},
		{79976820000L, 79976829999L},
		{79976830000L, 79976839999L},
		{79976840000L, 79976849999L},
		{79976850000L, 79976859999L},
		{79976860000L, 79976869999L},
		{79976870000L, 79976879999L},
		{79976880000L, 79976889999L},
		{79976890000L, 79976899999L},
		{79976900000L, 79976909999L},
		{79976910000L, 79976919999L},
		{79976920000L, 79976929999L},
		{79976930000L, 79976939999L},
		{79976940000L, 79976949999L},
		{79976950000L, 79976959999L},
		{79976960000L, 79976969999L},
		{79976970000L, 79976979999L},
		{79976980000L, 79976989999L},
		{79976990000L, 79976999999L},
		{79990000000L, 79990002999L},
		{79990003000L, 79990004999L},
		{79990005000L, 79990044999L},
		{79990103000L, 79990199999L},
		{79990950000L, 79990970999L},
		{79990989000L, 79990999999L},
		{79991110000L, 79991149999L},
		{79992302000L, 79992302999L},
		{79992763000L, 79992799999L},
		{79992803000L, 79992847999L},
		{79992853000L, 79992899999L},
		{79992903000L, 79992947999L},
		{79993330000L, 79993339999L},
		{79993348000L, 79993397999L},
		{79993403000L, 79993499999L},
		{79993503000L, 79993597999L},
		{79993603000L, 79993604999L},
		{79993833000L, 79993979999L},
		{79994440000L, 79994449999L},
		{79995003000L, 79995097999L},
		{79995403000L, 79995472999L},
		{79995503000L, 79995589999L},
		{79995717000L, 79995809999L},
		{79995903000L, 79995999999L},
		{79996580000L, 79996599999L},
		{79996605000L, 79996659999L},
		{79996660000L, 79996679999L},
		{79996703000L, 79996799999L},
		{79996903000L, 79996909999L},
		{79997110000L, 79997199999L},
		{79997403000L, 79997409999L},
		{79997653000L, 79997687999L},
		{79997710000L, 79997739999L},
		{79997770000L, 79997779999L},
		{79997799000L, 79997799999L},
		{79997977000L, 79997992999L},
		{79998000000L, 79998499999L},
		{79998500000L, 79998799999L},
		{79998800000L, 79999299999L},
		{79999500000L, 79999599999L},
		{79999600000L, 79999799999L},
		{79999800000L, 79999999999L},
	};
	
	/**
	 * Backing table, replaced as a whole by load. Hashtable rejects null keys and values, so a put
	 * with a null id throws NullPointerException.
	 */
	private Hashtable<String, Quest> mQuests = new Hashtable<String, Quest>();
		
	/**
	 * Returns an instance of Quests. This will be loaded from file if it exists locally, otherwise will
	 * be a new empty instance.
	 * 
	 * @param c - the <code>Context</code> to load the file from.
	 * @return the <code>Quests</code> instance.
	 */
	public static final synchronized Quests getInstance(Context c) {
		// Only the first call creates and loads the instance; later calls return that same
		// instance and ignore the Context they pass.
		if (mInstance == null) {
			mInstance = new Quests();
			mInstance.load(c);
		}
		
		return mInstance;
	}
	
	/**
	 * Protected so that callers normally go through getInstance, which also performs the initial
	 * load.
	 */
	protected Quests() {
		
	}
	
	public synchronized boolean isEmpty() {
		return mQuests.isEmpty();
	}
	
	public synchronized int size() {
		return mQuests.size(); 
	}
	
	/**
	 * Empties only the in-memory table; the saved file keeps its contents until save is called.
	 */
	public synchronized void clear() {
		mQuests.clear();
	}
	
	public synchronized Hashtable<String, Quest> getCopy(Context context, boolean uncompletedQuestsOnly) {
		// A null theme filter disables theme filtering entirely.
		return getCopy(context, uncompletedQuestsOnly, null);
	}
	
	/**
	 * Builds a new table of copies. With a non-empty themeFilter, a quest is kept only if its
	 * theme equals one of the filter entries ignoring case, so quests with a null theme drop out.
	 * For example, the filter ["Park"] keeps a quest whose theme is "park". With
	 * uncompletedQuestsOnly set, a quest must also be absent from CompletedQuests and not flagged
	 * completed itself.
	 */
	public synchronized Hashtable<String, Quest> getCopy(Context context, boolean uncompletedQuestsOnly, ArrayList<String> themeFilter) {
		Hashtable<String, Quest> ht = new Hashtable<String, Quest>();
		
		// The completion record is fetched once, before the loop, and reused for every key.
		CompletedQuests cq = CompletedQuests.getInstance(context);
		
		for (Iterator<String> it = mQuests.keySet().iterator(); it.hasNext(); ) {
			String key = it.next();
			Quest q = mQuests.get(key);
			boolean includeQuest = true;
			
			// A null filter and an empty filter both mean every quest passes this step.
			if(themeFilter != null && themeFilter.size() > 0){
				includeQuest = false;
				for(String theme : themeFilter){
					if(mQuests.get(key).getTheme() != null && mQuests.get(key).getTheme().equalsIgnoreCase(theme)){
						includeQuest = true;
						break;
					}
				}
			}		

			if (uncompletedQuestsOnly) {
				// Three conditions must all hold: the quest is not recorded in CompletedQuests,
				// its own flag is false, and it passed the theme filter.
				if (cq.get(key) == null && q.hasBeenCompleted() == false && includeQuest == true) {
					// Route quests are copied through the RouteQuest copy constructor so the copy
					// keeps its subtype. The cast requires that isRoute returns true only for
					// RouteQuest instances; otherwise it throws ClassCastException.
					if(mQuests.get(key).isRoute()){
						ht.put(key, new RouteQuest((RouteQuest) mQuests.get(key)));
					}else{
						ht.put(key, new Quest(mQuests.get(key)));
					}
				}
			} else {
				if (includeQuest == true) {
					if(mQuests.get(key).isRoute()){
						ht.put(key, new RouteQuest((RouteQuest) mQuests.get(key)));
					}else{
						ht.put(key, new Quest(mQuests.get(key)));
					}
				}
			}
		}
		
		return ht;		
	}
	
	/**
	 * Returns the number of quests that are available at the given Location. Also considers the quest status. 
	 * 
	 * @param l - the Location for reference.
	 * @return the number of quests available at the given Location, or 0 if the Location is null.
	 */
	public synchronized int getNumAvailableQuests(Context context, Location l) {
		// A null Location returns 0 without scanning the table. Otherwise the call is delegated
		// with a radiusOverride of 0.
		if (l != null) {
			return getNumAvailableQuests(context, l.getLatitude(), l.getLongitude(),0);
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns the number of quests that are available at the given Location. Also considers the quest status. 
	 * 
	 * @param l - the Location for reference.
	 * @param radiusOverride - passed on to each quest's availability check to alter its radius.
	 * @return the number of quests available at the given Location, or 0 if the Location is null.
	 */
	public synchronized int getNumAvailableQuests(Context context, Location l, int radiusOverride) {
		// Same null handling as the overload above, but the caller's radiusOverride is passed
		// through unchanged.
		if (l != null) {
			return getNumAvailableQuests(context, l.getLatitude(), l.getLongitude(), radiusOverride);
		} else {
			return 0;
		}
	}

	/**
	 * Returns the number of quests that are available at the given lat,lon location.
	 * 
	 * @param lat - the latitude.
	 * @param lon - the longitude.
	 * @return the number of quests available at the given lat,lon location.
	 */
	public synchronized int getNumAvailableQuests(Context context, double lat, double lon) {
		// Passes a radiusOverride of 0 to each quest's availability check.
		return getNumAvailableQuests(context, lat, lon,0);
	}
	
	/**
	 * Returns the number of quests that are available at the given lat,lon location.
	 * 
	 * @param lat - the latitude.
	 * @param lon - the longitude.
	 * @param radiusOverride - passed on to each quest's availability check to alter its radius.
	 * @return the number of quests available at the given lat,lon location.
	 */
	public synchronized int getNumAvailableQuests(Context context, double lat, double lon, int radiusOverride) {
		// A quest counts only if it is available at the point, is absent from CompletedQuests and
		// is not flagged completed. For example, with 5 quests of which 3 are in range and 1 of
		// those 3 is completed, the result is 2.
		int availableQuests = 0;
		CompletedQuests cq = CompletedQuests.getInstance(context);
		for (Iterator<String> it = mQuests.keySet().iterator(); it.hasNext(); ) {
			String key = it.next();
			Quest q = mQuests.get(key);
			if (q.isAvailable(lat, lon, radiusOverride) &&
					cq.get(key) == null && q.hasBeenCompleted() == false) {
				availableQuests++;
			}
		}		
		return availableQuests;
	}
	
	/**
	 * Returns the total number of quests that are available. Also considers the quest status. 
	 * 
	 * @return the number of quests available.
	 */
	public synchronized int getNumAvailableQuests(Context context) {
		// Uses the same completion tests as the location-based count but ignores position, so this
		// count is at least as large as any location-based count for the same table.
		int totalQuests = 0;
		CompletedQuests cq = CompletedQuests.getInstance(context);
		for (Iterator<String> it = mQuests.keySet().iterator(); it.hasNext(); ) {
			String key = it.next();
			Quest q = mQuests.get(key);
			if (cq.get(key) == null && q.hasBeenCompleted() == false) {
				totalQuests++;
			}
		}		
		return totalQuests;
	}
		
	/**
	 * A helper method to sort quests by distance from the given lat,lon location.
	 * 
	 * @param quests - the quests to sort, keyed by id.
	 * @param lat - the latitude.
	 * @param lon - the longitude.
	 * @return a list of quest ids sorted by distance.
	 */
	public static ArrayList<String> sortQuestsByDistance(Hashtable<String, Quest> quests, double lat, double lon) {
		// Insertion sort by the distance from Location.distanceBetween, which is in metres. Each
		// quest goes before the first entry with a strictly greater distance. For example,
		// distances 300, 100 and 200 build [300], then [100, 300], then [100, 200, 300]. Any
		// exception is swallowed and the ids gathered so far are returned, which is an empty list
		// if it occurs before the final copy loop.
		ArrayList<String> questIds = new ArrayList<String>();
		try {
			// Each entry pairs a quest id with its boxed Float distance, so the distance can be
			// read back with a cast at index 1.
			ArrayList<Object[]> ids = new ArrayList<Object[]>();
			for (Iterator<String> it = quests.keySet().iterator(); it.hasNext(); ) {
				String key = it.next();
				Quest q = quests.get(key);
				float[] results = new float[1];
				Location.distanceBetween(lat, lon, q.getLatitude(), q.getLongitude(), results);
		
				// The first distance is appended directly; every later one is placed by the scan
				// below.
				if (ids.size() == 0 || results[0] == Float.NaN) {
					ids.add(new Object[]{key, results[0]});
				} else {
					boolean addedQuest = false;
					for (int i=0; i < ids.size(); i++) {
						float dist = (Float)ids.get(i)[1];
						// The strict less-than places a quest with a distance equal to an existing
						// entry after that entry, so ties stay in the order the table iterates its
						// keys.
						if (results[0] < dist) {
							addedQuest = true;
							ids.add(i, new Object[]{key, results[0]});
							break;
						}
					}
					
					// A distance not smaller than any stored one goes at the end.
					if (addedQuest == false) {
						ids.add(new Object[]{key, results[0]});
					}
				}
			}
			
			// Drops the distances and keeps the ids in sorted order.
			for (int i=0; i < ids.size(); i++) {
				questIds.add((String)ids.get(i)[0]);
			}
		} catch (Exception e) {}
		return questIds;
	}
	
	public synchronized ArrayList<String> getKeys() {
		ArrayList<String> list = null;
		try {
			// Returns a separate list of the current ids; editing it does not touch the table. Its
			// order follows Hashtable iteration, which has no defined order.
			list = new ArrayList<String>(mQuests.keySet());
		} catch (Exception e) {}
		
		return list;
	}
	
	/**
	 * Returns a copy of the stored quest. For an unknown id, mQuests.get returns null and the call
	 * to isRoute throws NullPointerException. A null id makes Hashtable.get throw. Both exceptions
	 * are caught, so the method returns null in either case.
	 */
	public synchronized Quest get(String id) {
		Quest quest = null;
		try {
			if(mQuests.get(id).isRoute()){
				quest = new RouteQuest((RouteQuest) mQuests.get(id));
			}else{
				quest = new Quest(mQuests.get(id));
			}
		} catch (Exception e) {}
		
		return quest;
	}
	
	/**
	 * Unlike get, this returns the stored object itself rather than a copy, or null if the id is
	 * absent. A null id throws inside Hashtable, and the catch turns that into a null result. The
	 * removal is in memory only until save is called.
	 */
	public synchronized Quest remove(String id) {
		Quest quest = null;
		try {
			quest = mQuests.remove(id);
		} catch (Exception e) {}
		
		return quest;
	}
	
	/**
	 * Adds a copy of the <code>Quest</code> q to the set of Quests, replacing any quest
	 * with the same id.
	 *  
	 * @param q - the <code>Quest</code> instance to add to the set of Quests.
	 * @return true if the quest was added, false if it was null.
	 */
	public synchronized boolean add(Quest q) {
		// Stores a copy, so later changes to the caller's object do not reach the table. A null id
		// makes Hashtable.put throw NullPointerException, which this method does not catch.
		boolean added = false;
		if (q != null) {
			if(q.isRoute()){
				mQuests.put(q.getId(), new RouteQuest((RouteQuest) q));
			}else{
				mQuests.put(q.getId(), new Quest(q));
			}
			added = true;
		}
		
		return added;
	}
		
	/**
	 * Writes the whole table under QUESTS_FILENAME. A failure is logged and not rethrown, so
	 * callers cannot tell from the return value whether the write succeeded.
	 */
	public synchronized void save(Context c) {
		try {
			FileTools.saveObjectToPrivateFile(c, QUESTS_FILENAME, mQuests, true);
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}
	
	/**
	 * Every path leaves mQuests non-null and discards whatever was in memory before the load. A
	 * missing file, a null result or any exception gives an empty table. A ClassCastException,
	 * raised when the stored object is not a Hashtable, resets the table without logging; any
	 * other exception is logged first.
	 */
	public synchronized void load(Context c) {
		try {
			if (FileTools.privateFileExists(c, QUESTS_FILENAME)) {
				Object o = FileTools.loadObjectFromPrivateFile(c, QUESTS_FILENAME);
				if (o == null) {
					mQuests = new Hashtable<String, Quest>();
				} else {
					mQuests = (Hashtable<String, Quest>)o;
				}
			} else {
				mQuests = new Hashtable<String, Quest>();
			}
		} catch (ClassCastException cce) {
			mQuests = new Hashtable<String, Quest>();
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
			mQuests = new Hashtable<String, Quest>();
		}
	}
	
	/**
	 * Returns a list of unique themes from the available quests
	 * @return the distinct non-null themes.
	 */
	public synchronized ArrayList<String> getUniqueThemes(){
		// Lists themes in first-seen order and drops null themes. Duplicates are detected with
		// equals, which is case-sensitive, so "Park" and "park" are both listed even though
		// getCopy's filter treats them as the same theme. If an exception occurs, the themes
		// collected so far are returned.
		ArrayList<String> themes = new ArrayList<String>();
		try {
			for (Iterator<String> it = mQuests.keySet().iterator(); it.hasNext(); ) {
				String key = it.next();
				Quest q = mQuests.get(key);
				if(q.getTheme() != null && !themes.contains(q.getTheme())){
					themes.add(q.getTheme());
				}
			}
		} catch (Exception e) {}

		return themes;
	}
	
	/**
	 * Same contents and order as getUniqueThemes, copied into an array sized to the list.
	 */
	public synchronized String[] getUniqueThemesArray(){
		ArrayList<String> themes = getUniqueThemes();
		String[] themeArray = new String[themes.size()];
		int i = 0;
		for (String theme : themes) {
			themeArray[i++] = theme;
		}
		
		return themeArray;
	}

	/**
	 * Returns true if the MSISDN provided is within the whitelist of valid ranges.
	 * 
	 * @param msisdn - the MSISDN as a string of digits.
	 * @return true if the number lies within one of the ranges, otherwise false.
	 */
	public static boolean isMsisdnInWhitelist(String msisdn){
		// Null, empty or all-whitespace input is rejected before any parsing.
		if(msisdn == null || msisdn.trim().length() == 0){
			return false;
		}
		
		long msisdnValue = 0;
		try{
			// Leading and trailing whitespace are trimmed, so " 123 " parses as 123. Input
			// containing non-digit characters, or a value outside the long range, throws
			// NumberFormatException, and the catch turns that into false.
			msisdnValue = Long.parseLong(msisdn.trim());
		}catch(Exception e){
			return false;
		}
		
		// A linear scan with inclusive bounds on both ends, so a value equal to a row's low or
		// high bound matches that row. The method returns true at the first matching row and false
		// only after every row has been checked.
		for(int i = 0; i < VALID_MISISDN_RANGES.length; i++){
			if(msisdnValue >= VALID_MISISDN_RANGES[i][0] && msisdnValue <= VALID_MISISDN_RANGES[i][1] ){
				return true;
			}
		}

		return false;
	}
	
}
