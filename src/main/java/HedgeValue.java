/**
 * Holds one hedge word and its value; the copy constructor duplicates both.
 */
class HedgeValue {
		public String Word;
		public float Value;
		
		HedgeValue() {
			Value = 0;
			Word = "";
		} 
		
		HedgeValue(HedgeValue HVin) {
			Value = HVin.Value;
			Word = HVin.Word;
		}
}
