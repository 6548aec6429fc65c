import gate.Annotation;
import gate.Corpus;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.Gate;
import gate.Utils;
import gate.ProcessingResource;
import gate.creole.Plugin;
import gate.creole.SerialAnalyserController;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Starts the Hedger as GATE would: registers this plug-in, creates the resource, runs the documents
 * through a pipeline and prints the HedgedNoun and NegateHedge annotations it adds.
 */
public class RunHedger {
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("Usage: RunHedger <working dir> <output file> <document>...");
			System.exit(1);
		}
		Gate.init();
		// the folder holding the compiled classes and creole.xml
		Gate.getCreoleRegister().registerPlugin(new Plugin.Directory(new URL(RunHedger.class.getResource("creole.xml"), ".")));

		FeatureMap params = Factory.newFeatureMap();
		params.put("workingdir", new File(args[0]).toURI().toURL());
		// FileOutput drops the "file:" prefix
		params.put("outputname", "file:" + new File(args[1]).getAbsolutePath());
		ProcessingResource hedger = (ProcessingResource) Factory.createResource("Hedger", params);

		SerialAnalyserController pipeline = (SerialAnalyserController) Factory.createResource("gate.creole.SerialAnalyserController");
		pipeline.add(hedger);
		Corpus corpus = Factory.newCorpus("documents");
		for (int x = 2; x < args.length; x++) {
			corpus.add(Factory.newDocument(new File(args[x]).toURI().toURL()));
		}
		pipeline.setCorpus(corpus);
		pipeline.execute();

		for (Document doc : corpus) {
			System.out.println(doc.getSourceUrl());
			for (Annotation tag : doc.getAnnotations().get(new HashSet<>(Arrays.asList("HedgedNoun", "NegateHedge"))).inDocumentOrder()) {
				System.out.println("  " + tag.getType() + " \"" + Utils.stringFor(doc, tag) + "\" at " + tag.getStartNode().getOffset());
			}
		}
	}
}
