import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import gate.Annotation;
import gate.Corpus;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.Gate;
import gate.ProcessingResource;
import gate.Utils;
import gate.creole.ExecutionException;
import gate.creole.Plugin;
import gate.creole.ResourceInstantiationException;
import gate.creole.SerialAnalyserController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the Hedger as GATE does: registered from creole.xml, created by the Factory, run in a pipeline. */
public class HedgerTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@BeforeClass
	public static void registerPlugin() throws Exception {
		Gate.init();
		Gate.getCreoleRegister().registerPlugin(new Plugin.Directory(new URL(Hedger.class.getResource("creole.xml"), ".")));
	}

	private File workingDir(String ranks) throws Exception {
		File dir = temp.getRoot();
		new File(dir, "Modules/Hedger").mkdirs();
		Files.writeString(new File(dir, "Modules/Hedger/hedges.rank").toPath(), ranks);
		return dir;
	}

	private ProcessingResource hedger(File dir, File out) throws Exception {
		FeatureMap params = Factory.newFeatureMap();
		params.put("workingdir", dir.toURI().toURL());
		params.put("outputname", "file:" + out.getAbsolutePath());
		return (ProcessingResource) Factory.createResource("Hedger", params);
	}

	private void run(ProcessingResource hedger, Document... docs) throws Exception {
		SerialAnalyserController pipeline = (SerialAnalyserController) Factory.createResource("gate.creole.SerialAnalyserController");
		pipeline.add(hedger);
		Corpus corpus = Factory.newCorpus("test");
		for (Document doc : docs) corpus.add(doc);
		pipeline.setCorpus(corpus);
		pipeline.execute();
	}

	/** Annotates the occurrence of word found at or after from; features come as name, value pairs. */
	private static void add(Document doc, String type, String word, int from, String... features) throws Exception {
		FeatureMap map = Factory.newFeatureMap();
		for (int x = 0; x < features.length; x += 2) map.put(features[x], features[x + 1]);
		long start = doc.getContent().toString().indexOf(word, from);
		doc.getAnnotations().add(start, start + word.length(), type, map);
	}

	/** A document whose listed words are all Hedge annotations. */
	private static Document hedged(String text, String... hedges) throws Exception {
		Document doc = Factory.newDocument(text);
		for (String hedge : hedges) add(doc, "Hedge", hedge, 0);
		return doc;
	}

	private static List<String> tags(Document doc, String type) {
		List<String> found = new ArrayList<>();
		for (Annotation tag : doc.getAnnotations().get(type).inDocumentOrder()) {
			found.add(Utils.stringFor(doc, tag) + "@" + tag.getStartNode().getOffset());
		}
		return found;
	}

	private static List<String> loadedRanks() {
		List<String> ranks = new ArrayList<>();
		for (Object hedge : Hedger.m_Al_Hedges) ranks.add(((HedgeValue) hedge).Word + " " + ((HedgeValue) hedge).Value);
		return ranks;
	}

	@Test
	public void initLoadsRanksAndReInitReloadsThem() throws Exception {
		ProcessingResource hedger = hedger(workingDir("may 0.4\nmore_likely 0.9"), temp.newFile("belief.txt"));
		assertEquals(List.of("may 0.4", "more_likely 0.9"), loadedRanks());
		workingDir("might 0.3");
		hedger.reInit();
		assertEquals(List.of("might 0.3"), loadedRanks());
		new File(temp.getRoot(), "Modules/Hedger/hedges.rank").delete();
		assertThrows(ResourceInstantiationException.class, hedger::reInit);
	}

	@Test
	public void executeAppendsTheMeanOfTheLoadedHedgesFound() throws Exception {
		File out = temp.newFile("belief.txt");
		Files.writeString(out.toPath(), "earlier\n");
		Document doc = hedged("May be, may be more likely.", "May", "more likely");
		add(doc, "Hedge", "may", 0);
		run(hedger(workingDir("may 0.4\nlikely 0.8\nmore_likely 0.9"), out), doc);
		// "May" and "may" count once; "more likely" matches more_likely, and likely is not found alone
		assertEquals("earlier\n+ Belief\n> 0.65\n", Files.readString(out.toPath()));
		ProcessingResource unwritable = hedger(workingDir("may 0.4"), new File(temp.getRoot(), "missing/belief.txt"));
		assertThrows(ExecutionException.class, () -> run(unwritable, hedged("It may rain.", "may")));
	}

	@Test
	public void rankFileEndingWithNewlineLoadsEachPairOnce() throws Exception {
		File out = temp.newFile("belief.txt");
		run(hedger(workingDir("may 0.4\npossibly 0.5\n"), out), hedged("It may, possibly, rain.", "may", "possibly"));
		assertEquals("+ Belief\n> 0.45\n", Files.readString(out.toPath()));
	}

	@Test
	public void eachDocumentOfACorpusAppendsToTheSameFile() throws Exception {
		File out = temp.newFile("belief.txt");
		run(hedger(workingDir("may 0.4\nlikely 0.8"), out), hedged("It may rain.", "may"), hedged("It is likely.", "likely"), hedged("It will rain.", "will"));
		assertEquals("+ Belief\n> 0.4\n+ Belief\n> 0.8\n+ Belief\n> 0.0\n", Files.readString(out.toPath()));
	}

	@Test
	public void tagsTheNounAndNegativeInTheHedgesClause() throws Exception {
		String text = "A cure, not a trial, may help the patient. It is not likely. may";
		Document doc = Factory.newDocument(text);
		add(doc, "Sentence", "A cure, not a trial, may help the patient.", 0);
		add(doc, "Sentence", "It is not likely.", 0);
		for (String noun : new String[] {"cure", "trial", "patient"}) add(doc, "Token", noun, 0, "category", "NN");
		for (int x = 0; x < text.length(); x++) {
			if (text.charAt(x) == ',' || text.charAt(x) == '.') add(doc, "Token", text.substring(x, x + 1), x, "kind", "punctuation");
		}
		add(doc, "Lookup", "not", 0, "majorType", "negatives");
		add(doc, "Lookup", "not", 12, "majorType", "negatives");
		add(doc, "Hedge", "may", 0);
		add(doc, "Hedge", "likely", 0);
		// a hedge outside any sentence
		add(doc, "Hedge", "may", 60);
		run(hedger(workingDir("may 0.4"), temp.newFile("belief.txt")), doc);
		assertEquals(List.of("patient@34"), tags(doc, "HedgedNoun"));
		assertEquals(List.of("not@49"), tags(doc, "NegateHedge"));
	}

	@Test
	public void startTagsAndScoresTheSample() throws Exception {
		File out = temp.newFile("belief.txt");
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			RunHedger.main(new String[] {".", out.getPath(), "sample.xml"});
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString().contains("HedgedNoun \"drug\" at 47\n  NegateHedge \"not\" at 55\n  HedgedNoun \"trial\" at 88\n"));
		assertEquals("+ Belief\n> 0.56666666\n", Files.readString(out.toPath()));
	}
}
