* A long run, to be cancelled: twenty million generated cases, then their summary.
INPUT PROGRAM.
LOOP #i = 1 TO 20000000.
COMPUTE x = #i.
END CASE.
END LOOP.
END FILE.
END INPUT PROGRAM.
DESCRIPTIVES x.
