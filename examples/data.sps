* The data file and output document of the examples; from examples/: pspp data.sps -o report.spv
DATA LIST LIST /age (F3.0) sex (F1.0) city (A8).
BEGIN DATA
34 1 Leeds
51 2 York
27 2 Leeds
END DATA.
VARIABLE LABELS age 'Age in years' /sex 'Sex of respondent'.
VALUE LABELS sex 1 'Male' 2 'Female'.
VARIABLE ATTRIBUTE VARIABLES=age ATTRIBUTE=Unit('years').
DATAFILE ATTRIBUTE ATTRIBUTE=Origin('Example survey').
FREQUENCIES VARIABLES=sex.
SAVE OUTFILE='data.sav'.
