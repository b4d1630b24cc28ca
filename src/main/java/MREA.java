/*
 * Runs one Hadoop MapReduce pass over space-separated lines that each describe a candidate with a
 * group number, an integer id and five numeric values. The mapper keys each line by its group
 * number. The combiner keeps, within a group, the candidates not strictly below another in all
 * five values, and writes them all under key 1 with the group number carried inside the value. The
 * reducer rebuilds the groups and draws 1000 random picks of one candidate per group. It scores
 * each pick and writes the group members chosen by the top-scoring pick.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class MREA {
	
	public static class EMapper extends 
	Mapper<LongWritable, Text, IntWritable, Text> { 
		
		/**
		 * Lines whose first token is "solution" are skipped. For the rest, the first token is
		 * dropped, the second must parse as an int and becomes the key, and the remaining tokens
		 * are joined with a trailing space each. A line with no tokens makes nextToken throw
		 * NoSuchElementException.
		 */
		@Override
		public void map(LongWritable key, Text value, Context context) 
				throws IOException, InterruptedException {
				StringTokenizer itr = new StringTokenizer(value.toString()," ");
				String first=itr.nextToken();
			if(first.equals("solution")==false) {
				
				//key by the second token (variable)
				String variable = itr.nextToken(); // = variable
				String rest = "";
				while (itr.hasMoreTokens()) {
					rest+=itr.nextToken()+" ";
				}
				context.write(new IntWritable(Integer.parseInt(variable)),new Text(rest));
			}
			
		}
		// out: key: variable
		// value: the remaining tokens of the line
		
		
	}
	
	public static class ECombiner extends 
	Reducer<IntWritable, Text, IntWritable, Text> {
		/**
		 * Adapts the framework's Iterable call to the Text and Iterator overload below, passing
		 * the group number as text so it can be copied into each output value.
		 */
		@Override
		public void reduce(IntWritable key, Iterable<Text> values, Context context) 
				throws IOException, InterruptedException {
			reduce(new Text(key.toString()), values.iterator(), context);
		}
		
		/**
		 * Each value must start with an integer id followed by at least five doubles. Values past
		 * the fifth are parsed but never compared or written.
		 */
		public void reduce(Text key, Iterator<Text> values, Context context) 
				throws IOException, InterruptedException {
			
			ArrayList<ArrayList <Double> > v = new ArrayList<ArrayList <Double> >();
			ArrayList<Integer > id = new ArrayList<Integer>();
			
				while (values.hasNext()) {
					Text value = values.next();
					StringTokenizer itr = new StringTokenizer(value.toString()," ");
					id.add(Integer.parseInt(itr.nextToken()));
					ArrayList<Double> par = new ArrayList<Double>();
					while (itr.hasMoreTokens()) {
						par.add(Double.parseDouble(itr.nextToken()));
						}
					v.add(par);
					}
				ArrayList<Boolean> dominated = new ArrayList<Boolean>();
				// Candidate i is dropped when some other candidate j is larger in all five
				// positions, and a tie in any position keeps it. For example, (1,1,1,1,1) against
				// (2,2,2,2,2) gives isLess 5 and is dropped, while against (2,2,2,2,1) it gives 4
				// and survives. The double loop costs n squared comparisons per group.
				for(int i=0; i<v.size();i++) {
					int flag=1;
					for(int j=0;j<v.size();j++) {
						int isLess=0;
						
						// scarto la soluzione se e' strettamente minore di un'altra in tutti i 5 valori
						if(i!=j) {
							for(int h=0;h<5;h++){
							
							if(v.get(i).get(h)<v.get(j).get(h)) isLess++;
						
							}
							if(isLess==5)  flag=0;
						
						}
						// Stops scanning as soon as one candidate dominating i is found.
						if(flag==0)	break;
						
					}
				// Survivors are written as "group id v0 v1 v2 v3 v4" under key 1, so the reducer
				// receives every group's survivors in a single call.
				if(flag==1) {
					String val = "";
					val = key.toString()+" ";
					val+=id.get(i)+" ";
					for(int r=0; r<5; r++) {
						val+=v.get(i).get(r)+" ";
					}
					context.write(new IntWritable(1),new Text(val));
				}
				
			}
		}
		
	
	}
	
	public static class EReducer extends 
	Reducer<IntWritable, Text, IntWritable, Text> {
		@Override
		public void reduce(IntWritable key, Iterable<Text> values, Context context) 
				throws IOException, InterruptedException {
			reduce(new Text(key.toString()), values.iterator(), context);
		}
		
		/**
		 * Expects each value as "group id v0 v1 v2 v3 v4", and the key itself is not used. Groups
		 * are rebuilt into parallel lists in parameters and modelid, so index i in one matches
		 * index i in the other.
		 */
		public void reduce(Text key, Iterator<Text> values, Context context) 
				throws IOException, InterruptedException {
			
			ArrayList<ArrayList <ArrayList <Double> > > v = new ArrayList<ArrayList <ArrayList <Double> > >();
			HashMap<Integer, ArrayList < ArrayList<Double>> > parameters = new HashMap<Integer, ArrayList < ArrayList<Double>> >();
			HashMap<Integer, ArrayList<Integer>> modelid = new HashMap<Integer, ArrayList <Integer>>();
			
			for(int k=0; k<100; k++) v.add(new ArrayList <ArrayList <Double> >());
			
				while (values.hasNext()) {
					String values2 = values.next().toString();
						
						ArrayList<Double> real = new ArrayList<Double>();
						StringTokenizer itr = new StringTokenizer(values2," ");
						
						
						int k =	 Integer.parseInt(itr.nextToken());
						int k2 =	Integer.parseInt(itr.nextToken());
					
						for(int t=0; t<5; t++) {
							real.add(Double.parseDouble(itr.nextToken()));
						}
						// The first value seen for a group creates both lists together, which
						// keeps parameters and modelid the same size per group.
						if(parameters.containsKey(k)) {
							parameters.get(k).add(real);
							modelid.get(k).add(k2);
						}
						else {
							parameters.put(k, new ArrayList <ArrayList <Double> >());
							modelid.put(k, new ArrayList <Integer>());
							modelid.get(k).add(k2);
							parameters.get(k).add(real);
						}
				}
				
				// prendo un indice randomico per ogni variabile
				ArrayList<ArrayList<Integer> > sample = new ArrayList<ArrayList<Integer> >();
				
				int k =1000; //numero di campioni
				Random ran = new Random();
				// b is the number of groups. The loops below look groups up as 0 to b-1, so group
				// numbers must run exactly 0 to b-1 with no gaps, or get returns null.
				int b = parameters.size();
				// Each of the 1000 samples holds, for every group, a uniformly random index into
				// that group's candidates.
				for(int jj=0; jj<k; jj++){
					ArrayList<Integer> q = new ArrayList<Integer>();
					for(int hh=0; hh< b; hh++) {
						int x = ran.nextInt(modelid.get(hh).size());
						q.add(x);
					}
					sample.add(q);
					
			}
				//Aggiungo i pesi con tutte le stesse probabilita
				
				ArrayList<ArrayList<Double> > weights =  new ArrayList<ArrayList <Double> >();
				// Each group's weights start uniform, so a group of 4 candidates gets 0.25 each.
				for(int hh=0; hh< b; hh++) {
					ArrayList<Double> la = new ArrayList<Double>();
					double x =  parameters.get(hh).size();
					for(int it=0; it< parameters.get(hh).size(); it++)
					la.add(1/x);
					weights.add(la);
			}
				
				// per ogni campione: sigma = 0.1417*somma(v0) + min(v1) + prodotto(v2) + prodotto(v3) + somma(v4)
				ArrayList <Double>sigma = new ArrayList<Double>();
				// Example with two groups whose chosen rows are (1,2,3,4,5) and (2,1,2,1,1): f =
				// 0.1417*3 = 0.4251, delta = min(2,1) = 1, gamma = 3*2 = 6, eta = 4*1 = 4, sigmati
				// = 5+1 = 6, so sigma = 17.4251.
				for(ArrayList<Integer> o: sample) {
					
					double f = 0.0;
					double tmp = 0.0;
					for(int count=0; count<b; count++) {
						tmp += parameters.get(count).get(o.get(count)).get(0);
					}
					f = f + 0.1417*tmp;
					
					// aggiungo la minima delta
					double delta = Double.MAX_VALUE;
					for(int count=0; count<b; count++) {
						delta = Math.min(delta, parameters.get(count).get(o.get(count)).get(1));
					}
					
					//aggiungo le gamma
					double gamma = 1.0;
					for(int count=0; count<b; count++) {
						gamma = gamma * parameters.get(count).get(o.get(count)).get(2);
					}
					
					//aggiungo le eta
					double eta = 1.0;
					for(int count=0; count<b; count++) {
						eta = eta * parameters.get(count).get(o.get(count)).get(3);
					}
					
					double sigmati = 0;
					for(int count=0; count<b; count++) {
						sigmati = sigmati + parameters.get(count).get(o.get(count)).get(4);
					}
					sigma.add(f + delta + gamma + eta + sigmati);
				}
				
				// prendo il 3mo quantile di sigma e il max
				ArrayList<Double> sigmane = new ArrayList<Double>(sigma);
				Collections.sort(sigmane);
				// With 1000 samples the third-quartile value is the sorted element at index
				// 3*1000/4 = 750, and max is the last element. The sorted copy keeps sigma in
				// sample order for the scan below.
				double q3= sigmane.get(3*sigma.size()/4);
				double max= sigmane.get(sigmane.size()-1);
				
				// creo Ei gli elementi per cui penso al Q3 e B il campione con il MAX (sigma)
			ArrayList<ArrayList<Integer>> Ei = new ArrayList<ArrayList<Integer>>();
			ArrayList<Integer> b1 = new ArrayList<Integer>();
			
			// Ei collects each sample scoring at or above q3, which is about a quarter of them
			// plus ties. b1 is overwritten by each sample whose score equals max, so it ends as
			// the last such sample.
			for (int y=0; y<sample.size(); y++) {
				if(sigma.get(y)>=q3) Ei.add(sample.get(y));
				if(sigma.get(y)==max) 
					b1 = (sample.get(y));
			}
			
			// faccio i conteggi delle Nj
			ArrayList<ArrayList<Integer> > Nj=  new ArrayList<ArrayList <Integer> >();
			for(int hh=0; hh<parameters.size(); hh++){
				ArrayList<Integer> rec = new ArrayList<Integer>();
				for(int io=0; io< parameters.get(hh).size();io++) {
					rec.add(0);
				}
				Nj.add(rec);
			}
			
			// Nj[g][c] counts how often candidate c of group g appears among the Ei samples.
			for(ArrayList<Integer> Eii: Ei ) {
				for(int pp=0; pp<Eii.size();pp++) {
				Nj.get(pp).set(Eii.get(pp),Nj.get(pp).get(Eii.get(pp)) +1);
				}
			}
				
				// Each weight blends its old value with four times Nj's share of all samples. With
				// lambda at 0 the uniform weights stay unchanged. With lambda at 1 and about 250
				// samples in Ei, each group's weights would sum to about 1.
				double lambda=0;
			for(int hhn=0; hhn<parameters.size(); hhn++){
				for(int mk=0; mk< parameters.get(hhn).size();mk++) {
				weights.get(hhn).set(mk,(1-lambda)*weights.get(hhn).get(mk)+lambda*4.0*Nj.get(hhn).get(mk)/sample.size());
				}
				}
			// /qui comincio la parte della multinomial 
			double delta_i=1;
			double delta_a=0;
			
			ArrayList<ArrayList<Integer> > next_generation =  new ArrayList<ArrayList <Integer> >();
			for(int hh=0; hh<parameters.size(); hh++){
				ArrayList<Integer> rec = new ArrayList<Integer>();
				for(int io=0; io< parameters.get(hh).size();io++) {
					 // A candidate is written, keyed by its group, as "id v0 v1 v2 v3 v4" when its
					 // weight is below delta_a, or when it is the index b1 chose for that group.
					 // With delta_a at 0 and the positive weights above, the writes come from b1,
					 // giving one candidate per group.
					 if(Math.random()<delta_i)
						 // si interviene
					 {if(weights.get(hh).get(io)<delta_a){
						 
						 String val = String.valueOf(modelid.get(hh).get(io))+" ";
						 for(int r=0; r<5; r++) {
							 val+=parameters.get(hh).get(io).get(r)+" ";
						 }
						 context.write(new IntWritable(hh),new Text(val));
						 
					 }
					 
					 else if(b1.get(hh)==io){
					 // solo gli ottimi prendono da questo, rispetto a sopra
					 String val = String.valueOf(modelid.get(hh).get(io))+" ";
					 for(int r=0; r<5; r++) {
						 val+=parameters.get(hh).get(io).get(r)+" ";
					 }
					 context.write(new IntWritable(hh),new Text(val));
					 
					 }
					 
				}
			}
				next_generation.add(rec);
			
			}
		
				
	}}
	
	/**
	 * Runs the job with args[0] as input and args[1] as output. The output directory must not
	 * exist beforehand, since FileOutputFormat rejects an existing one.
	 */
	public static void main(String ... args) throws 
	IOException, InterruptedException, ClassNotFoundException {
		Configuration conf = new Configuration();
		
		Job job = Job.getInstance(conf, "MREA");
		FileSystem myfs = FileSystem.get(conf);
		
		job.setJarByClass(MREA.class);
		
		job.setMapperClass(EMapper.class);
		// The combiner is what turns the mapper's per-group records into key-1 records in the
		// "group id values" form the reducer parses.
		job.setCombinerClass(ECombiner.class);
		job.setReducerClass(EReducer.class);

		job.setOutputKeyClass(IntWritable.class);
		job.setOutputValueClass(Text.class);
			
		FileInputFormat.addInputPath(job, new Path(args[0]));
		
		FileOutputFormat.setOutputPath(job, new Path(args[1]));
		
		job.waitForCompletion(true);
	
	}
}
