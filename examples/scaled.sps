* Scaled values: the job variable n becomes the macro @n (a DEFINE prepended by the remote run).
DATA LIST LIST /x (F3.0).
BEGIN DATA
1
2
3
END DATA.
COMPUTE y = x * @n.
LIST.
