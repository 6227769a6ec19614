st:
6/0.s
