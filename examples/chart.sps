* Writes beside its output: a chart (html output) and a data file, so the result is saved as a zip.
DATA LIST FREE /score (F5.1).
BEGIN DATA
12.5 14.0 9.5 17.0 14.0
END DATA.
FREQUENCIES score /HISTOGRAM.
SAVE OUTFILE='scores.sav'.
