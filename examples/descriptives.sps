* A small syntax file: inline data, a label and a summary.
DATA LIST LIST /id (F3.0) score (F5.1).
BEGIN DATA
1 12.5
2 14.0
3 9.5
4 17.0
END DATA.
VARIABLE LABELS score 'Test score'.
DESCRIPTIVES VARIABLES=score.
