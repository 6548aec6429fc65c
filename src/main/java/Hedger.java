/*
 * Loads a list of hedge words with numeric values once, at initialization, and then handles one
 * document per execute call. For each document it averages the values of listed hedges that occur
 * as Hedge annotations and appends that figure under a "+ Belief" heading to an output file. It
 * then links each Hedge annotation to the nearest noun token and the nearest negative Lookup in
 * its sentence, adding HedgedNoun and NegateHedge annotations. The loaded list is static, so every
 * instance shares it. The document must already carry Hedge, Sentence, Token and Lookup
 * annotations.
 */
import gate.Annotation;
import gate.AnnotationSet;
import gate.Factory;
import gate.FeatureMap;
import gate.ProcessingResource;
import gate.Resource;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.creole.ResourceInstantiationException;
import gate.util.InvalidOffsetException;
import gate.util.Out;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class Hedger extends AbstractLanguageAnalyser implements ProcessingResource {
	public static final String TEMP_DOCUMENT_PARAMETER_NAME = "document";

	/**
	 * The file is opened at WORKING_DIR + "Modules/Hedger/" + this name, and only during init, so
	 * a new name takes effect only after reInit.
	 */
	public String Input_File = "hedges.rank";	// name of the hedges.rank file
	/**
	 * The relative path is joined to this value with no separator added, so the value must end
	 * with '/'.
	 */
	public String WORKING_DIR = "/home/user/AssistRQ/";
	public URL workingdirOut = null;
	public Boolean DEBUG = new Boolean(false);			// used for debugging
	/**
	 * Because this list is static, init on any instance clears and reloads it for all instances.
	 */
	protected static ArrayList m_Al_Hedges = new ArrayList();
	public String Output_File = "temp.txt";

	//setters
	public void setWorkingdir(URL workingdir){
		workingdirOut = workingdir;
		// getPath drops the scheme, so file:/data/run/ gives /data/run/. A URL without a trailing
		// slash yields a path that FileInput joins without a separator.
		WORKING_DIR = workingdir.getPath();
	}
	public void setOutputname (String outputname){
		Output_File = outputname;
	}

	//getters
	public URL getWorkingdir(){
		return workingdirOut;
	}
	public String getOutputname(){
		return Output_File;
	}

	public Resource init() throws ResourceInstantiationException {
        // report loading status
		fireStatusChanged("Loading " + Input_File + " file...");

		// Clearing first stops a repeated init or reInit from adding a second copy of every pair.
		m_Al_Hedges.clear();
		FileInput();	// loads in hedges.rank
       		
		return super.init();
	}

	public void execute() throws ExecutionException {
		// The average is written before tagging, so a failure to open the output file ends execute
		// before any HedgedNoun or NegateHedge annotation is added.
		FileOutput(Average());                     
		coRefHedge(); 		
		fireProcessFinished();
	}

	public void reInit() throws ResourceInstantiationException {
		init();
	}

	// reads word/value pairs from the hedges.rank file
	public void FileInput() throws ResourceInstantiationException {
		String Temp = "";			// used for reading data in
		StringBuffer inchar = new StringBuffer();
		int i = 0;	              	// holds number read in
		int count = 0;				// progress bar counter

        FileReader Input = null;		// Filereadr for input file
   
        HedgeValue HV = new HedgeValue();
	        
        if (DEBUG == true) Out.prln("In Input/Hedger99");
        
		try {
			// FileReader decodes with the platform default charset. A missing file becomes a
			// ResourceInstantiationException and aborts init.
			Input = new FileReader(WORKING_DIR+"Modules/Hedger/"+Input_File);	// setup the input filereader
		} 
		catch (IOException ioe) { 
			throw new ResourceInstantiationException(ioe);
		}
        	       
		if (DEBUG == true) Out.prln("In Input/Hedger");
		
		// Each round reads a word token and then a value token, split on space (32) or newline
		// (10). For example, "may 0.4\nlikely 0.8\n" gives two pairs. A third round then meets end
		// of file (-1), reads nothing and ends the loop.
		while (i != -1) 
		{
			// Word is cleared every round but Value is not, so a word with no value token keeps
			// the previous pair's value.
			HV.Word = "";
			for (int x = 0; x < 2; x++) {			        

				// i still holds the separator that ended the last token, and resetting it lets the
				// inner loop read again. A -1 is left as it is, so nothing more is read after end
				// of file.
				if (i == 32 || i == 10) i = 0;
				while ( i != 32 && i != -1 && i != 10) {
					try {
						i = Input.read();
					} 
					catch (IOException ioe) { 
						Out.prln("IO error:" + ioe);
					}

					if ( i != -1 && i != 10 && i != 32 ) {
					   inchar.append ((char)i);					
					}
			    }

			    // checking for readed word or double		        		        
			    Temp = inchar.toString();
				Temp = Temp.replace ('\n', ' ' ) ;
				// trim also strips a trailing carriage return or tab, since it removes every
				// character up to and including a space.
				Temp = Temp.trim();

			    // now look at some cases
			    if (!Temp.equals("")) {
			        // An empty token, produced by two separators in a row, still uses up its slot
			        // of x, so the next real token is not read into that slot.
			        switch (x) { 
			        // means that you have readed in the string version of
			        // the hedge
						case 0: HV.Word = Temp;						
								if (DEBUG == true) System.out.println("first: " + Temp);
								break;
						// means that you have readed in the fl version of the hedge	
						case 1: if (DEBUG == true) System.out.println("inputing into HV.Value,:" +  Temp + ":" + " Input/Hedger");
								// A value token that is not a number makes parseFloat throw
								// NumberFormatException, which is not caught here and propagates
								// out of init.
								HV.Value = Float.parseFloat(Temp);
								if (DEBUG == true) System.out.println("Second: " + Temp);
								break;
					}						
			 	    Temp = ("");
			 	    inchar.delete (0,inchar.length());		    
	 		 	}
			}
			

			// Adds a copy because HV is reused for every pair; adding HV itself would make every
			// entry the same object. A round that read no word, as at the end of the file, adds none.
			if (!HV.Word.equals("")) m_Al_Hedges.add (new HedgeValue (HV)); 

			fireProgressChanged(count*20);              
			count ++;	
		}

		if (DEBUG == true) Out.prln("Going out of Input/Hedger");
		try {
			Input.close();	// close the open files
		} 
		catch (IOException ioe) { 
			Out.prln("IO error:" + ioe);
		}

		
		if (DEBUG == true) Out.prln("2Going out of Input/Hedger");
		
	}

	/**
	 * Mean value over the loaded hedges whose word occurs as a Hedge annotation. Each loaded hedge
	 * counts once however often it occurs. Example: "may" 0.4 and "likely" 0.8, each found any
	 * number of times, give 0.6. Gives 0 when none is found.
	 */
	private float Average () {
		HedgeValue Temphedge = new HedgeValue();
		ArrayList Hedges= null;
		float avg=0.0f;
		float totdiv = 0.0f;
		int x = 0;
		
		try{
			// An invalid annotation offset reported by GetAnnotations lands here, and the method
			// returns 0 without averaging.
			Hedges = GetAnnotations ("Hedge");
		}
		 catch (ExecutionException ee) {
		 	Out.prln ("Error. No Annotes of type hedge.");
		 	return avg;
		 }

		
		// A word listed twice in the file counts twice, once for each list entry.
		while (x < m_Al_Hedges.size()) {
			Temphedge = (HedgeValue)(m_Al_Hedges.get(x));
			
			int y = 0;
			
			while (y < Hedges.size()) {
				                                               
				if (DEBUG == true) Out.prln (Hedges.get(y).toString().toLowerCase().trim() + " : " + Temphedge.Word.toLowerCase().trim() + "\n");                   
				// GetAnnotations turns spaces into underscores, and a word read from the file
				// cannot hold a space. So a multiword hedge matches only if the file writes it
				// with underscores, e.g. "may_be".
				if (Hedges.get(y).toString().trim().equalsIgnoreCase(Temphedge.Word.trim())) {
					avg += Temphedge.Value;
					totdiv = totdiv + 1;
					if (DEBUG == true) Out.prln(avg + "\n");
					break;
				}
				else {
					y++;
				}
			}
			x++;
		}

		if (DEBUG == true) Out.prln(avg + "\n");

		if (totdiv > 0) avg = avg/(totdiv);
		if (DEBUG == true) Out.prln(avg + "\n");

		return avg;
	}

 	/**
 	 * Returns the covered text of each annotation of the given type, in the set's iteration order.
 	 * Newlines and spaces both become underscores, so "may\nbe" gives "may_be". The list is empty
 	 * when the type is absent. The first invalid offset throws ExecutionException and discards
 	 * what was collected.
 	 */
 	public ArrayList GetAnnotations (String Type) throws ExecutionException {
 	 	ArrayList Names = new ArrayList();

		AnnotationSet m_NameAllAnnots;                                           
		AnnotationSet nameAnnots;                                          
		
		m_NameAllAnnots = document.getAnnotations();
 		nameAnnots = m_NameAllAnnots.get(Type);                              
                                                                            
		if (nameAnnots == null || nameAnnots.isEmpty()) {  
			if (DEBUG == true) Out.prln ("No annotations with type " + Type);
 			return Names;                                                    
		}                                               
                                                                            
		Iterator iterNames = nameAnnots.iterator();                         
		Annotation nameAnnot;                                               
		String annotString = null;                                                  
		int count = 0;                                                                         
  	    while(iterNames.hasNext()) {                                        
			nameAnnot = (Annotation) iterNames.next();                      

			try { 
				annotString = document.getContent().getContent(nameAnnot.getStartNode().getOffset(),
														   nameAnnot.getEndNode().getOffset()).toString();
			}
			catch (InvalidOffsetException ioe) {                            
				throw new ExecutionException("Invalid offset of the annotation");
			}

			 fireProgressChanged(count*20);              
			 count ++;				
			                              
			String temp = annotString.replace('\n',' ');		
			
			Names.add (temp.replace(' ', '_'));                    		
			    
		}                                    	
 		
        return Names;
    }






	/**
	 * Appends two lines, e.g. "+ Belief" and "> 0.6" for an average of 0.6. A failure to open the
	 * file throws ExecutionException. A failed write or close is only printed, and the method
	 * carries on.
	 */
	public void FileOutput (float avg) throws ExecutionException {
		if (DEBUG == true) Out.prln("in FileOutput.");
		
		FileWriter m_Output = null;   
		fireStatusChanged("Outputting to the file");
    	
    	String StrAvg = String.valueOf(avg);
		
		// With the default name "temp.txt", the file opened is "txt", resolved against the
		// process's current directory. A name shorter than five characters makes substring throw
		// StringIndexOutOfBoundsException, which is not caught.
		try { 
			// Drops the first five characters of the configured name; the field keeps the full value.
			// append to the output file
			m_Output = new FileWriter (Output_File.substring(5),true);	
		} 
		catch (IOException ioe) { 
			throw new ExecutionException(ioe);
		}
		
		if (DEBUG == true) Out.prln("Opened file for FileOutput.");
		
		// print out title
		try {
			m_Output.write("+ Belief\n");
		} 
		catch (IOException ioe) { 
			Out.prln("IO error:" + ioe);
		}
		
		if (DEBUG == true) Out.prln("Wrote first line for FileOutput.");
		
		// print out value
		try {
			m_Output.write("> "+StrAvg+ "\n");
		} 
		catch (IOException ioe) { 
			Out.prln("IO error:" + ioe);
		}
		
		if (DEBUG == true) Out.prln("Wrote second line for FileOutput.");
		
		try {
			m_Output.close();
		} 
		catch (IOException ioe) { 
			Out.prln("IO error:" + ioe);
		}
		if (DEBUG == true) Out.prln("Close file for FileOutput.");
	}

   
	/**
	 * Each hedge adds its own annotations, so a noun that is nearest to two hedges gets two
	 * HedgedNoun annotations.
	 */
	public void coRefHedge(){

      AnnotationSet AllAnnots, hedgeAnnots;
      AllAnnots = document.getAnnotations();
      hedgeAnnots = AllAnnots.get("Hedge");
      Annotation hedgesAnnotsAnn;
      
      Iterator it =  hedgeAnnots.iterator();
      if (DEBUG == true)  Out.prln("start of while");
      
      while (it.hasNext())
      {
          hedgesAnnotsAnn = (Annotation) it.next();
          // The offset form of get returns the Sentence annotations that overlap the hedge's span.
          // Only the first one from the iterator is used.
          AnnotationSet sentencesSet = 
                    	document.getAnnotations().get("Sentence",
 					 	 	hedgesAnnotsAnn.getStartNode().getOffset(),
 					  		hedgesAnnotsAnn.getEndNode().getOffset() );
	     
	     
 			if (DEBUG == true)  Out.prln ("start of if");

		  // A hedge that lies outside every Sentence gets no tagging.
		  if( !(sentencesSet == null || sentencesSet.isEmpty()) ) {                                      
                       
	           	Annotation sentenceAnn = sentencesSet.iterator().next();
	           	AnnotationSet TokenSet = 
	                    	 document.getAnnotations().get("Token",
	 					 	 	sentenceAnn.getStartNode().getOffset(),
	 					  		sentenceAnn.getEndNode().getOffset() );
	 					  		
				FeatureMap tokenFeature = Factory.newFeatureMap();
				tokenFeature.put("category", "NN" );
				// Only tokens whose category is exactly "NN" qualify. Tags such as "NNS" or "NNP"
				// do not match.
				AnnotationSet nounTokenSet = TokenSet.get("Token", tokenFeature);
				Annotation nounTokenAnn = null;
				Annotation negateTokenAnn = null;	
				if (nounTokenSet != null) {
					nounTokenAnn = getclosestAnnot(nounTokenSet, hedgesAnnotsAnn, TokenSet);
				}
				
				AnnotationSet LookupSet = 
					document.getAnnotations().get("Lookup",
 					 	 	sentenceAnn.getStartNode().getOffset(),
 					  		sentenceAnn.getEndNode().getOffset() );
 					  		
				FeatureMap negtokenFeature = Factory.newFeatureMap();
				negtokenFeature.put("majorType", "negatives" );
				// Negatives come from Lookup annotations with majorType "negatives", but they are
				// still bounded by the sentence's punctuation Tokens.
				AnnotationSet negTokenSet = LookupSet.get("Lookup", negtokenFeature);
				if (DEBUG == true)  Out.prln("before a negative");
				if (negTokenSet != null) {
					if (DEBUG == true)  Out.prln("got a negative");
					negateTokenAnn = getclosestAnnot(negTokenSet, hedgesAnnotsAnn, TokenSet);
				}

				if (DEBUG == true)  Out.prln("Tagging sentence");
				if (nounTokenAnn != null) {
					FeatureMap features = Factory.newFeatureMap();
					features.put("hedgePart","noun");
					document.getAnnotations().add(nounTokenAnn.getStartNode(),
					              nounTokenAnn.getEndNode(),
							      "HedgedNoun", features);
				}
				if (negateTokenAnn != null) {
					FeatureMap nfeatures = Factory.newFeatureMap();
					nfeatures.put("hedgePart","negative");
					document.getAnnotations().add(negateTokenAnn.getStartNode(),
					              negateTokenAnn.getEndNode(),
							      "NegateHedge", nfeatures);
				}
		  }		
 	 }
 
 }


 /**
  * Finds the nearest punctuation token before and after the hedge's start, then keeps the best
  * candidate on each side within those bounds. FinalAnnot takes whichever side improved last, so
  * when both sides qualify the result depends on the set's iteration order. It returns null when
  * no candidate qualifies.
  */
 public Annotation getclosestAnnot(AnnotationSet candidateSet, 
									 Annotation hedgesAnnotsAnn,
 									 AnnotationSet TokenSet) {
 									 
		long Larger = 0;
		// Bound for the search; any candidate following the hedge starts below it.
		long Smaller = Long.MAX_VALUE;
		Annotation candidateAnn = null;
		Annotation punctTokenAnn = null;
		Annotation FinalAnnot = null;										 
		Annotation beforeAnnot = null;										 
		Annotation afterAnnot = null;										 
		Iterator candidateIt = candidateSet.iterator();
		                     
		FeatureMap punctFeature = Factory.newFeatureMap();
		punctFeature.put("kind", "punctuation" );
		AnnotationSet punctSet = TokenSet.get("Token", punctFeature);	
		Iterator punctit = punctSet.iterator();
		
											  	        
		while (punctit.hasNext() ) {                 	
			punctTokenAnn = (Annotation)punctit.next();                             	
			// Larger starts at 0 and the test is strict, so punctuation at offset 0 is never taken
			// as the earlier bound. A token that starts exactly at the hedge's start is neither
			// bound.
			if (punctTokenAnn.getStartNode().getOffset() < hedgesAnnotsAnn.getStartNode().getOffset() && punctTokenAnn.getStartNode().getOffset() > Larger){		     			
				Larger = punctTokenAnn.getStartNode().getOffset();			                             		             	
				beforeAnnot = punctTokenAnn;	
			}
			if (punctTokenAnn.getStartNode().getOffset() > hedgesAnnotsAnn.getStartNode().getOffset() && punctTokenAnn.getStartNode().getOffset() < Smaller){
				Smaller = punctTokenAnn.getStartNode().getOffset();			                             		             	
				afterAnnot = punctTokenAnn;	
			}
		}

		Larger = 0;
		Smaller = Long.MAX_VALUE;
									  	        
		while (candidateIt.hasNext() ) {                 	
  			boolean test = false;
			candidateAnn = (Annotation)candidateIt.next();        
			
			// Without an earlier punctuation token, every preceding candidate passes this test.
			// Otherwise the candidate must start after that punctuation.
			if (beforeAnnot != null) {
				if (candidateAnn.getStartNode().getOffset() > beforeAnnot.getStartNode().getOffset()) 
					test = true;
			}
			else
				test = true;
			                          
			// Example: hedge at 10, punctuation at 4 and 20, candidates visited in the order 2, 7,
			// 15, 25. Candidate 2 lies before 4 and is skipped. 7 sets Larger and FinalAnnot. 15
			// lies between 10 and 20, sets Smaller and replaces FinalAnnot. 25 is past 20 and
			// fails. The result is 15.
			if (candidateAnn.getStartNode().getOffset() < hedgesAnnotsAnn.getStartNode().getOffset() && candidateAnn.getStartNode().getOffset() > Larger && test){		     			
				Larger = candidateAnn.getStartNode().getOffset();			                             		             	
				FinalAnnot = candidateAnn;
			}				
			
			test = false;
			if (afterAnnot != null) {
				if (candidateAnn.getStartNode().getOffset() < afterAnnot.getStartNode().getOffset() && candidateAnn.getStartNode().getOffset() > hedgesAnnotsAnn.getStartNode().getOffset()) 
				test = true;
			}
			else
				test = true;
			
			// A candidate that starts exactly at the hedge's start fails both strict comparisons
			// and is never returned.
			if (candidateAnn.getStartNode().getOffset() > hedgesAnnotsAnn.getStartNode().getOffset() && candidateAnn.getStartNode().getOffset() < Smaller && test){
				Smaller = candidateAnn.getStartNode().getOffset();			                             		             	
				FinalAnnot = candidateAnn;
			}		
		}
		// When this returns null, coRefHedge adds no annotation for that side.
		return FinalAnnot;		
	}	
}
