sv:
U
